/*
 * Holds one URL string, fixed at construction and read back through getUrl.
 */
package jp.ne.melriro.messenger.presentation.monitor;

public class UrlEventMonitor {
    private final String m_url;

    public UrlEventMonitor(String url){
        m_url = url;
    }

    public String getUrl(){
        return m_url;
    }

}
