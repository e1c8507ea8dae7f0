package uno.intersoft.maslinapartner.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A date and time parsed from a server or local string. Type 1 is "yyyy-MM-dd HH:mm:ss". Bad
 * input does not throw: the value is then empty and every getter returns "".
 */
public class MDateTime implements Parcelable {
    public static final int TYPE_DATE_TIME = 1;

    private final String source;
    private final int type;
    private final Date date;

    public MDateTime(String source, int type) {
        this.source = source;
        this.type = type;
        this.date = parse(source, type);
    }

    private static Date parse(String source, int type) {
        if (source == null || type != TYPE_DATE_TIME)
            return null;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            format.setLenient(false);
            return format.parse(source);
        } catch (ParseException e) {
            return null;
        }
    }

    private String format(String pattern) {
        if (date == null)
            return "";
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * The day only, "yyyy-MM-dd": equal for two times on the same day.
     */
    public String getDate() {
        return format("yyyy-MM-dd");
    }

    public String getFormattedDate() {
        return format("dd.MM.yyyy");
    }

    public String getFormattedTime() {
        return format("HH:mm");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.source);
        dest.writeInt(this.type);
    }

    public static final Creator<MDateTime> CREATOR = new Creator<MDateTime>() {
        @Override
        public MDateTime createFromParcel(Parcel source) {
            return new MDateTime(source.readString(), source.readInt());
        }

        @Override
        public MDateTime[] newArray(int size) {
            return new MDateTime[size];
        }
    };
}
