/*
 * Wraps file-system and SharedPreferences access for the repository layer, turning failures into
 * return values instead of exceptions. Writers either create only (writeToFile), append with a
 * four-way status code (appendToTextFile), or store strings in a named private preferences file.
 * Readers return text with each line ending in "\n", or "" when nothing could be read. createFile
 * first calls createDirectory so the parent path exists, and readFileList and deleteFile act on
 * regular files only. Where errors are caught they are just logged, so callers must check the
 * returned flag, code or empty result.
 */
package jp.ne.melriro.messenger.data.repository;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import jp.ne.melriro.messenger.Logger;

public class FileManager {

    private static final String TAG 				= FileManager.class.getSimpleName();
    private static final boolean LOG 				= true;

    /**
     * Status codes of appendToTextFile: negative means failure, and the *_NEW_FILE variants mean
     * the file was created by that same call.
     */
    public final static int FAILED_WRITE_NEW_FILE 	= -2;	//!< 書き込み失敗 (新規ファイル)
    public final static int FAILED_WRITE 			= -1;	//!< 書き込み失敗
    public final static int SUCCESS_WRITE 			= 0;	//!< 書き込み成功
    public final static int SUCCESS_WRITE_NEW_FILE 	= 1;	//!< 書き込み成功 (新規ファイル)

    /**
     * Package-private, so only classes in this repository package can create a FileManager.
     */
    FileManager() {
    }

    /**
     * ファイルが存在しない場合にテキストを書き込むメソッド
     *
     * @param file
     *           指定するファイルオブジェクト
     * @param text
     *           ファイルに保持させる文字列
     *
     * @return 正常終了 : true (書き込み成功) 異常終了 : false (書き込み失敗)
     */
    boolean writeToFile(File file, String text) {
        FileWriter fileWriter = null;
        boolean result = false;
        // An existing file is never overwritten; the method then returns false without touching
        // it, so false means either "already exists" or a write error.
        if (!file.exists()) {
            // ファイルの新規作成・書き込み処理
            try {
                fileWriter = new FileWriter(file);
                fileWriter.write(text);
                result = true;
            } catch (IOException e) {
                Logger.d(TAG, e.getMessage());
            } finally {
                // Closing in finally releases the file handle even when write throws; a close
                // failure is only logged and leaves result unchanged.
                if (fileWriter != null) {
                    try {
                        fileWriter.close();
                    } catch (IOException e) {
                        Logger.d(TAG, e.getMessage());
                    }
                }
            }
        } else {
            // 同じファイル名が存在するので処理なし
        }
        return result;
    }

    /**
     * ファイルの中身をテキストとして読み取るメソッド
     *
     * @param file
     *            指定するファイルオブジェクト
     *
     * @return 読み込まれた文字列 読み込み失敗の場合、空文字列リテラル ("") が返る
     */
    String readFileContent(File file) {
        StringBuilder fileContent = new StringBuilder();
        if (file.exists()) {
            FileReader fileReader = null;
            BufferedReader bufferedReader = null;
            try {
                fileReader = new FileReader(file);
                bufferedReader = new BufferedReader(fileReader);

                String lineBuffer;
                // readLine strips line terminators and each line is re-terminated with "\n", so
                // "a\r\nb" comes back as "a\nb\n"; an IOException mid-read returns the lines read
                // so far.
                while ((lineBuffer = bufferedReader.readLine()) != null) {
                    fileContent.append(lineBuffer);
                    fileContent.append("\n");
                }
            } catch (IOException e) {
                Logger.d(TAG, e.getMessage());
            } finally {
                try {
                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }
                    if (fileReader != null) {
                        fileReader.close();
                    }
                } catch (IOException e) {
                    Logger.d(TAG, e.getMessage());
                }
            }
        }
        // A missing file also yields "", so callers cannot tell it from an empty file.
        return fileContent.toString();
    }

    /**
     * ファイルの中身をテキストとして読み取るメソッド
     *
     * @param inputStream 読み込み元のストリーム
     * @return 読み込まれた文字列 読み込み失敗の場合、空文字列リテラル ("") が返る
     */
    String readFileContent(InputStream inputStream) {
        StringBuilder fileContent = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            // Any Exception while reading is caught, not only IOException, and the text gathered
            // so far is returned.
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            String lineBuffer;
            while ((lineBuffer = bufferedReader.readLine()) != null) {
                fileContent.append(lineBuffer);
                fileContent.append("\n");
            }
        } catch(Exception e) {
            Logger.d(TAG, e.getMessage());
        } finally {
            try {
                // The caller's stream is closed here, so it must not be reused after this call.
                inputStream.close();
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
                Logger.d(TAG, e.getMessage());
            }
        }

        return fileContent.toString();
    }

    /**
     * 存在確認
     *
     * @param directoryFile
     *            指定するファイルオブジェクト
     * @return 正常終了 true (存在) 異常終了 false (未存在)
     */
    boolean exists(File directoryFile) {
        /* 存在判定 */
        return directoryFile.exists();
    }

    /**
     * Directoryの中身を削除するメソッド
     *
     * @param directoryFile
     *            指定するDirectoryオブジェクト
     *
     * @return 最後に削除したファイルの削除結果 (ファイルがない場合は false)
     */
    boolean clearDirectory(File directoryFile) {
        boolean deleteResult = false;
        if (directoryFile.exists()) {
            // 指定したDirectoryの中身をすべて削除 (最後の削除結果を保持する)
            for (File fileBuffer : directoryFile.listFiles()) {
                deleteResult = fileBuffer.delete();
            }
        }
        return deleteResult;
    }

    /**
     * preferenceに保持させるメソッド
     * (context.MODE_PRIVATE = 0;
        実行パッケージ内からのアクセスが可能。但しプリファレンスの読み込み/書き込み時に必ず実行パッケージのcontext
        を引数として渡す必要がある。

        context.MODE_WORLD_READABLE = 1;
        他のパッケージを含むアプリから読み取り可能。context を渡さなくても他パッケージから読み取りが可能。

        context.MODE_WORLD_WRITEABLE = 2;
        他のパッケージを含むアプリから書き込み可能。context を渡さなくても他パッケージから書き込みが可能。)

     * @param context context
     * @param fileName プリファレンスのファイル名
     * @param key キー情報
     * @param numeric データ情報
     */
    void writeToPreferences(Context context, String fileName, String key, String numeric) {
        // アプリ設定情報書き込み用オブジェクト
        SharedPreferences.Editor editor = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit();

        // 記述開始
        editor.putString(key, numeric);

        // 値を確定させる
        editor.apply();
    }
    /**
     * preference情報を消去するメソッド
     *
     * @param context Context
     * @param fileName プリファレンスのファイル名
     * @param key キー情報
     */
    void clearPreferences(Context context, String fileName, String key) {
        // アプリ設定情報書き込み用オブジェクト
        SharedPreferences.Editor editor = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit();

        // 記述終了
        editor.remove(key);

        // 値を確定させる
        editor.apply();
    }

    /**
     * プリファレンスを読み込むメソッド
     *
     * @param context Context
     * @param fileName プリファレンスのファイル名
     * @param key キー情報
     * @return 設定情報
     */
    String readFromPreferences(Context context, String fileName, String key) {
        // 設定プリファレンス呼び出し
        SharedPreferences pref = context.getSharedPreferences(fileName,	Context.MODE_PRIVATE);

        // KEY値に対応する文字列を取得 (未設定の場合は空文字列)
        return pref.getString(key, "");
    }

    /**
     * ディレクトリ作成
     *
     * @param directory ディレクトリ
     * @return 存在または作成成功 : true, 失敗 : false
     */
    boolean createDirectory(String directory) {
        // An existing directory counts as success without changes; mkdirs also creates missing
        // parents, e.g. "/x/y/z" with only "/x" present creates y and z, and it returns false if
        // the path is already a regular file.
        try {
            File dir = new File(directory);
            /** すでに存在するかチェックする、新規作成する */
            if (dir.exists() && dir.isDirectory()) {
                return true;
            } else {
                return dir.mkdirs(); // ディレクトリを作成
            }
        } catch (NullPointerException e) {
            Logger.e(TAG, e.getMessage());
        } catch (SecurityException e) {
            Logger.e(TAG, e.getMessage());
        }
        return false;
    }

    /**
     * ファイル作成
     *
     * @param directory ディレクトリ
     * @param fileName ファイル名
     * @return 存在または作成成功 : true, 失敗 : false
     */
    boolean createFile(String directory, String fileName) {
        try {
            // The parent directory is ensured first; if it cannot be created the file is not
            // attempted.
            if (!createDirectory(directory)) {
                return false;
            }
            File file = new File(directory, fileName);

            /** すでに存在するかチェックする、新規作成する */
            if (file.exists() && file.isFile()) {
                return true;
            } else {
                return file.createNewFile();
            }
        } catch (IOException e) {
            Logger.e(TAG, e.getMessage());
        } catch (NullPointerException e) {
            Logger.e(TAG, e.getMessage());
        } catch (SecurityException e) {
            Logger.e(TAG, e.getMessage());
        }

        return false;
    }

    /**
     * テキストファイルに追記
     *
     * @param file ファイル
     * @param text テキスト
     * @return SUCCESS_WRITE / SUCCESS_WRITE_NEW_FILE / FAILED_WRITE / FAILED_WRITE_NEW_FILE
     */
    int appendToTextFile(File file, String text) {
        FileWriter fileWriter = null;
        // This initial value never reaches the caller unchanged: every path below either returns
        // early or assigns result.
        int result = FAILED_WRITE_NEW_FILE;
        boolean createFileFlag = false;
        try {
            // すでに存在するかチェックする、新規作成する
            if (!file.exists() || !file.isFile()) {
                // A path that exists but is not a regular file, such as a directory, makes
                // createNewFile return false, giving FAILED_WRITE.
                if (!file.createNewFile()) {
                    return FAILED_WRITE;
                }
                createFileFlag = true;
            }
            // Trace: missing file, created, writable, write succeeds gives SUCCESS_WRITE_NEW_FILE
            // (1); existing writable file gives SUCCESS_WRITE (0); created but not writable gives
            // FAILED_WRITE_NEW_FILE (-2).
            if (!file.canWrite()) {
                return (createFileFlag) ? FAILED_WRITE_NEW_FILE : FAILED_WRITE;
            }

            try {
                // The second argument opens in append mode, so text goes after existing content
                // and nothing is truncated; no line separator is added.
                fileWriter = new FileWriter(file, true);
                fileWriter.write(text);
                result = (createFileFlag) ? SUCCESS_WRITE_NEW_FILE : SUCCESS_WRITE;
            } catch (IOException | SecurityException e) {
                Logger.d(TAG, e.getMessage());
                result = (createFileFlag) ? FAILED_WRITE_NEW_FILE : FAILED_WRITE;
            } finally {
                if (fileWriter != null) {
                    try {
                        fileWriter.close();
                    } catch (IOException e) {
                        Logger.d(TAG, e.getMessage());
                    }
                }
            }
        } catch (IOException | SecurityException e) {
            Logger.d(TAG, e.getMessage());
            result = (createFileFlag) ? FAILED_WRITE_NEW_FILE : FAILED_WRITE;
        }

        return result;
    }

    /**
     * ファイル削除
     *
     * @param fileName ファイル名
     * @return 削除成功 : true, 失敗 : false
     */
    boolean deleteFile(String fileName) {
        try {
            File file = new File(fileName);

            // Directories and missing paths are not deleted and return false.
            if (file.exists() && file.isFile()) {
                return file.delete();
            }
        } catch (NullPointerException e) {
            Logger.e(TAG, e.getMessage());
        } catch (SecurityException e) {
            Logger.e(TAG, e.getMessage());
        }

        return false;
    }

    /**
     * ファイルリスト取得
     *
     * @param directory ファイル読み取り用フォルダ
     * @param filter ファイル名に対するフィルター
     * @return 読み取ったファイルリスト
     */
    ArrayList<File> readFileList(String directory, FilenameFilter filter) {
        ArrayList<File> fileArray = new ArrayList<>();

        try {
            File dir = new File(directory);

            if (!dir.exists() || !dir.isDirectory()) {
                return fileArray;
            }
            // The filter decides by name only; directories passing it are dropped by the isFile
            // check below, and listFiles returns null on an I/O error.
            File[] dirList = dir.listFiles(filter); // filterによるフィルタリング

            if (dirList == null) {
                return fileArray;
            }

            for (File rf : dirList) {
                if (rf.isFile()) {
                    fileArray.add(rf);
                }
            }

        } catch (NullPointerException e) {
            Logger.e(TAG, e.getMessage());
        } catch (SecurityException e) {
            Logger.e(TAG, e.getMessage());
        }

        // The list is never null; a failure gives an empty or partly filled list.
        return fileArray;
    }
}
