/*
 * Holds whether logging is on and which entry of FILE_COUNT sets the number of log files;
 * RepositoryManager stores it as JSON in the LOGS preferences.
 */
package jp.ne.melriro.messenger.domain.entities;

/** ログ設定情報 */
public class LogSettingInfo {
  /** Debug */
  private static final String TAG = "LogSettingInfo";
  private static final boolean LOG = true;

  /** Static Variance */
  public static final int[]    FILE_COUNT = { 10, 20, 30 };
  public static final int      MAX_FILE_SIZE = 10;

  /** Variance */
  private boolean              m_enable = true;
  /**
   * Index into FILE_COUNT, so the default 0 gives 10 files; an index outside 0 to 2 makes
   * getFileCount throw.
   */
  private int                  m_fileCount = 0;

  //============================================================ 
  // Public Method
  //============================================================ 
  /** ログ有効有無を取得する */
  public boolean isEnable() { return m_enable; }
  
  /** ログ有効有無を設定する */
  public void setEnable(boolean enable) { m_enable = enable; }

  /** ログファイル数を取得する */
  public int getFileCount() { return FILE_COUNT[m_fileCount]; }
  
  /** ログファイル数を設定する(FILE_COUNTのインデックス) */
  public void setFileCount(int key) { m_fileCount = key; }
}
