/*
 * Describes one log file by its name, byte size and content URI string, as built by
 * RepositoryManager.loadLogData. From these it derives the name without its extension, the size in
 * KB and MB rounded up to two decimals, and name matches.
 */
package jp.ne.melriro.messenger.domain.entities;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * ログファイル情報
 */
public class LogInfo implements Serializable {
  /** Debug */
  private static final String TAG = "LogInfo";
  private static final boolean LOG = true;
  
  /** Variance */
  private String m_fileName;
  private long   m_byteSize;
  private String m_uri;

  /** Constructor */
  public LogInfo(String fileName, long byteSize, String uri) {
    m_fileName = fileName;
    m_byteSize = byteSize;
    m_uri = uri;
  }

  //============================================================ 
  // Public Method
  //============================================================ 
  /** ファイル名を所得
   * @return（String）ファイル名
   */
  public String getFileName() {
    // Cuts at the last dot, so "app.log.txt" gives "app.log"; a name with no dot makes
    // substring(0, -1) throw.
    return m_fileName.substring(0, m_fileName.lastIndexOf("."));
  }
  
  /** 拡張子を含むファイル名を所得
   * @return（String）拡張子を含むファイル名
   */
  public String getFullFileName() {
    return m_fileName;
  }
  
  /** ファイルサイズ(Byte)を所得
   * @return（long）ファイルサイズ
   */
  public long getByteSize() {
    return m_byteSize;
  }
  
  /** ファイルサイズ(KByte)を所得(小数点2位に切り上げ)
   * @return（double）ファイルサイズ
   */
  public double getKiloByteSize() {
    // For example, 1500 bytes gives 1.46484375, which ROUND_UP turns into 1.47.
    double size = (double) m_byteSize / 1024;
    BigDecimal bgSize = new BigDecimal(size);
    return bgSize.setScale(2, BigDecimal.ROUND_UP).doubleValue();
  }
  
  /** ファイルサイズ(MByte)を所得(小数点2位に切り上げ)
   * @return（double）ファイルサイズ
   */
  public double getMegaByteSize() {
    // For example, 1048577 bytes is just over 1.0 MB and rounds up to 1.01.
    double size = (double) m_byteSize / Math.pow(1024, 2);
    BigDecimal bgSize = new BigDecimal(size);
    return bgSize.setScale(2, BigDecimal.ROUND_UP).doubleValue();
  }
  
  /** ファイルパスを所得
   * @return（String）ファイルパス
   */
  public String getUri() {
    return m_uri;
  }
  
  /** 当該名が一致しているか
   * @param str ファイル名
   * @return（boolean）true一致, false不一致
   */
  public boolean matchFileName(String str) {
    // Compares the name without its last extension, so "a.txt" matches "a" but not "a.txt".
    return m_fileName.substring(0, m_fileName.lastIndexOf(".")).equals(str);
  }
  
  /** 当該名が一致しているか
   * @param str ファイル名
   * @return（boolean）true一致, false不一致
   */
  public boolean matchFullFileName(String str) {
    return m_fileName.equals(str);
  }
}
