/*
 * Parcelable holder for one session id string, created only from a Parcel through CREATOR or a
 * subclass.
 */
package com.valrorio.appviewer.user;

import android.os.Parcel;
import android.os.Parcelable;

public class MeridianUserSession implements Parcelable {
    String sessionId;

    protected MeridianUserSession(Parcel in) {
        sessionId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "UserSession{" +
            "sessionId='" + sessionId + '\'' +
            '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the constructor's read order; any added field has to be written and read at
        // the same position.
        dest.writeString(sessionId);
    }

    public static final Creator<MeridianUserSession> CREATOR = new Creator<MeridianUserSession>() {
        @Override
        public MeridianUserSession createFromParcel(Parcel in) {
            return new MeridianUserSession(in);
        }

        @Override
        public MeridianUserSession[] newArray(int size) {
            return new MeridianUserSession[size];
        }
    };
}
