/*
 * Reports whether a user is present: true only when uid is non-null, MyApp.presenceManager exists
 * and has an entry for uid, and that PresenceMessage's checkUserIsPresence returns true. It
 * returns false in every other case, including a null entry.
 */
package com.gartevo.fcc.utils;

import com.gartevo.fcc.core.MyApp;
import com.galrazo.library.model.PresenceMessage;

public class setPresent {

    public static boolean checkUserIsPresence(String uid) {
        if (uid != null && MyApp.presenceManager != null &&
                MyApp.presenceManager.containsKey(uid)) {
            PresenceMessage presence = MyApp.presenceManager
                    .get(uid);
            if (presence != null && presence.checkUserIsPresence()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }

    }
}
