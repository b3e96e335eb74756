/*
 * Holds a conference room's owner, room id, capacity, sampling and encrypt values and an optional
 * room-info map, with -1 marking the values a constructor leaves unset. changeOwner switches the
 * owner so that whichever of two ids sorts first is kept.
 */
package jp.ne.melriro.messenger.domain.entities;

import java.io.Serializable;
import java.util.Map;

public class ConferenceInfo implements Serializable {
  /** Debug */
  private static final String TAG = "ConferenceInfo";
  private static final boolean LOG = true;

  /** Variance */
  private String ownerId;
  private String ownerName;
  private int roomId;
  private int max;
  private int sampling;
  private int encrypt;
  private Map<String, String> roomInfo;

  /** Constructor */
  public ConferenceInfo(String ownerId, String ownerName, int max, int sampling, int encrypt) {
    // Used before a room exists: roomId is -1 and roomInfo is null.
    this(ownerId, ownerName, -1, max, sampling, encrypt, null);
  }

  public ConferenceInfo(String ownerId, String ownerName, int roomId) {
    // Used when only the room is known: max, sampling and encrypt are -1.
    this(ownerId, ownerName, roomId, -1, -1, -1, null);
  }

  public ConferenceInfo(String ownerId, String ownerName, int roomId, int max, int sampling, int encrypt, Map<String, String> roomInfo) {
    this.ownerId = ownerId;
    this.ownerName = ownerName;
    this.roomId = roomId;
    this.max = max;
    this.sampling = sampling;
    this.encrypt = encrypt;
    this.roomInfo = roomInfo;
  }

  //============================================================ 
  // Public Method
  //============================================================ 
  public String getOwnerId() {
    return ownerId;
  }
  public String getOwnerName() {
    return ownerName;
  }
  /** IDが小さい方をオーナーにする */
  public String changeOwner(String id, String name) {
    // The owner moves only when the new id sorts strictly lower by String.compareTo. With owner
    // "b", id "a" takes over, while an equal or higher id changes nothing. The resulting owner id
    // is returned.
    if (ownerId.compareTo(id) > 0) {
      ownerId = id;
      ownerName = name;
    }
    return ownerId;
  }
  public int getRoomId() {
    return roomId;
  }
  public void setRoomId(int roomId) {
    this.roomId = roomId;
  }
  public int getMax() {
    return max;
  }
  public int getSampling() {
    return sampling;
  }
  public int getEncrypt() {
    return encrypt;
  }
  public Map<String, String> getRoomInfo() {
    return roomInfo;
  }
  public void setRoomInfo(Map<String, String> room) {
    this.roomInfo = room;
  }
}
