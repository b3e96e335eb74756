/*
 * Describes one user: id, display name, comment and a presence status stored in the 10 to 12
 * range. The constructor maps incoming values 0 to 3 into that range and getPresenceStatus maps
 * back, while an empty name falls back to the id and a null comment becomes an empty string.
 */
package jp.ne.melriro.messenger.domain.entities;

import android.text.TextUtils;

import java.io.Serializable;

public class UserInfo implements Serializable, Cloneable {
    private static final String TAG = "UserInfo";
    private static final boolean LOG = true;

    private String id = "";
    private String name = "";
    private String comment = "";
    private int status = 10;

    public UserInfo(String id, String name, int status, String comment) {
        this.id = id;
        if (TextUtils.isEmpty(name)) {
            this.name = id;
        } else {
            this.name = name;
        }
        // 0〜3のプレゼンス値は10〜12に変換、それ以外は初期値のまま
        switch (status) {
            case 10:
            case 11:
            case 12:
                this.status = status;
                break;
            case 0: this.status = 10; break;
            case 1:
            case 2: this.status = 11; break;
            case 3: this.status = 12; break;
        }
        if (comment != null) {
            this.comment = comment;
        }
    }

    public UserInfo(String id, String name) {
        this(id, name, 10, null);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        if (TextUtils.isEmpty(name)) {
            this.name = id;
        } else {
            this.name = name;
        }
    }

    public int getStatus() {
        return status;
    }

    /**
     * Unlike the constructor, this stores any value without mapping or range checks.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        if (comment == null) {
            this.comment = "";
        } else {
            this.comment = comment;
        }
    }

    /**
     * Reverse mapping: 10 gives 0, 11 gives 2, 12 gives 3, anything else 0. A round trip is lossy:
     * 1 becomes 11 and comes back as 2.
     */
    public int getPresenceStatus() {
        int presenceStatus = 0;
        switch (status) {
            case 10: presenceStatus = 0; break;
            case 11: presenceStatus = 2; break;
            case 12: presenceStatus = 3; break;
        }
        return presenceStatus;
    }
}
