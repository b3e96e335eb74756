/*
 * Checks how PresenceUtils turns a line-based KEY=value presence answer into a result code and a
 * value map, and how LiveOnUtils builds the login auth key.
 */
package jp.ne.melriro.messenger.domain.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the login rests on: the presence answer and the auth key. */
@RunWith(RobolectricTestRunner.class)
public class PresenceRulesTest {

    @Test
    public void presenceAnswerGivesResultCodeAndValues() {
        // Each line splits at its first '=' only, so COMPANYCODE keeps "a=b", a key with an empty
        // value is left out of the map, and RESULT=1 gives code 1.
        String answer = "RESULT=1\nPRESENCE=Y\nCOMPANYCODE=a=b\nEMPTY=\nROOMLIST_MAX=50\n";
        assertEquals(1, PresenceUtils.analyzeAcquireInfoResult("check_login", answer));
        HashMap<String, String> map = PresenceUtils.convertInfoToMap(answer);
        assertEquals("Y", map.get("PRESENCE"));
        assertEquals("a=b", map.get("COMPANYCODE"));
        assertEquals("50", map.get("ROOMLIST_MAX"));
        assertTrue(!map.containsKey("EMPTY"));

        // The code for a RESULT value depends on the command: 3 gives -3003 for check_login but
        // -3008 for enter_room. Text without key lines gives -3001, and a RESULT other than 1
        // yields an empty map.
        assertEquals(-3002, PresenceUtils.analyzeAcquireInfoResult("check_login", "RESULT=2\n"));
        assertEquals(-3003, PresenceUtils.analyzeAcquireInfoResult("check_login", "RESULT=3\n"));
        assertEquals(-3002, PresenceUtils.analyzeAcquireInfoResult("check_user", "RESULT=2\n"));
        assertEquals(-3008, PresenceUtils.analyzeAcquireInfoResult("enter_room", "RESULT=3\n"));
        assertEquals(-3001, PresenceUtils.analyzeAcquireInfoResult("check_login", "<html></html>"));
        assertTrue(PresenceUtils.convertInfoToMap("RESULT=2\nPRESENCE=Y\n").isEmpty());
    }

    @Test
    public void authKeyIsLowerHexMd5OfIdSaltAndPasswordInLowerCase() throws Exception {
        java.security.MessageDigest md5 = java.security.MessageDigest.getInstance("MD5");
        // The expected key is the MD5 of the lowercased id, the fixed salt and the lowercased
        // password, as 32 lowercase hex digits with leading zeros kept.
        byte[] digest = md5.digest("alice".concat("vendor.example").concat("secret").getBytes());
        String expected = String.format("%032x", new java.math.BigInteger(1, digest));
        assertEquals(expected, LiveOnUtils.makeAuthKey("Alice", "SeCrEt"));
    }
}
