/*
 * Describes a taxi stand: its count, coordinates, distance in meters, id, name and a JSON array of
 * taxis. parse fills an instance from a JSON object by matching keys to field names. writeToParcel
 * and the Parcel constructor move the same seven fields in a fixed order, turning the taxi array
 * into a string and back.
 */
package objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaxiStand implements Parcelable {

    private int Count;
    private long Lat;
    private long Lng;
    private long Meters;
    private long PiatsaID;
    private String PiatsaName;
    private JSONArray Taxis;

    public TaxiStand(){
        
    }

    /**
     * The getters return boxed types, but the fields are primitives, so these values are never
     * null.
     */
    public Integer getCount() {
        return Count;
    }

    public void setCount(int count) {
        Count = count;
    }

    public Long getLat() {
        return Lat;
    }

    public void setLat(long lat) {
        Lat = lat;
    }

    public Long getLng() {
        return Lng;
    }

    public void setLng(long lng) {
        Lng = lng;
    }

    public Long getMeters() {
        return Meters;
    }

    public void setMeters(long meters) {
        Meters = meters;
    }

    public long getPiatsaID() {
        return PiatsaID;
    }

    public void setPiatsaID(long piatsaID) {
        PiatsaID = piatsaID;
    }

    public String getPiatsaName() {
        return PiatsaName;
    }

    public void setPiatsaName(String piatsaName) {
        PiatsaName = piatsaName;
    }

    public JSONArray getTaxis() {
        return Taxis;
    }

    public void setTaxis(JSONArray taxis) {
        Taxis = taxis;
    }

    // Fills each declared field from the JSON key of the same name
    public static TaxiStand parse(JSONObject jsonObject) {
        // getDeclaredFields also returns static fields, and each JSON key must equal a field name
        // exactly, case included, such as "PiatsaName". A missing key or an unconvertible value is
        // caught and printed, and that field keeps its default. A JSON integer fits a long field
        // by widening, while a Double such as 37.9 does not and is skipped.
        Field[] fields = TaxiStand.class.getDeclaredFields();
        TaxiStand ts = new TaxiStand();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                field.set(ts, jsonObject.get(field.getName()));

            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return ts;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor. Taxis must be non-null, because
        // toString is called on it.
        dest.writeInt(this.Count);
        dest.writeLong(this.Lat);
        dest.writeLong(this.Lng);
        dest.writeLong(this.Meters);
        dest.writeLong(this.PiatsaID);
        dest.writeString(this.PiatsaName);
        dest.writeString(this.Taxis.toString());
    }

    public static final Creator<TaxiStand> CREATOR = new Creator<TaxiStand>() {
        @Override
        public TaxiStand createFromParcel(Parcel in) {
            return new TaxiStand(in);
        }

        @Override
        public TaxiStand[] newArray(int size) {
            return new TaxiStand[size];
        }
    };
    public TaxiStand(Parcel in) {
        this.Count = in.readInt();
        this.Lat = in.readLong();
        this.Lng = in.readLong();
        this.Meters = in.readLong();
        this.PiatsaID = in.readLong();
        this.PiatsaName = in.readString();
        // If the stored string fails to parse, the error is printed and Taxis stays null.
        try {
            this.Taxis = new JSONArray(in.readString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
