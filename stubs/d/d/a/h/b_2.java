// Stand-in for the image picker's picked image (AlbumSelectActivity's result "images"): d is its path.
package d.d.a.h;

import android.os.Parcel;
import android.os.Parcelable;

public class b_2 implements Parcelable {

    public String d;

    public b_2(String path) {
        this.d = path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(d);
    }

    public static final Creator<b_2> CREATOR = new Creator<b_2>() {
        @Override
        public b_2 createFromParcel(Parcel in) {
            return new b_2(in.readString());
        }

        @Override
        public b_2[] newArray(int size) {
            return new b_2[size];
        }
    };
}
