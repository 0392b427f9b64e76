/*
 * Carries one statistics entry, which can be passed between Android components as a Parcelable and
 * turned into a one-line display summary.
 */
package objects;

import android.os.Parcel;
import android.os.Parcelable;

import lanvorix.taxi.app.StatsRequestType;

public class StatsCall implements Parcelable {

    public StatsRequestType type;
	public String date;
	public String callid;
	public String result;
	public String road;
	public String city;
	public String t1;
	public String t2;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the Parcel constructor. The road, city and time fields
        // are written only for DCR, and the constructor decides from the type read first, so type
        // must be non-null.
        dest.writeString(this.type.getAbrv());
        dest.writeString(this.callid);
        dest.writeString(this.date);
        dest.writeString(this.result);
        if(this.type.equals(StatsRequestType.DCR)){
            dest.writeString(this.road);
            dest.writeString(this.city);
            dest.writeString(this.t1);
            dest.writeString(this.t2);
        }
    }

    public static final Parcelable.Creator<StatsCall> CREATOR = new Parcelable.Creator<StatsCall>() {
        @Override
        public StatsCall createFromParcel(Parcel in) {
            return new StatsCall(in);
        }

        @Override
        public StatsCall[] newArray(int size) {
            return new StatsCall[size];
        }
    };

    private StatsCall(Parcel in){
        this.type = StatsRequestType.typeFromAbrv(in.readString());
        this.callid = in.readString();
        this.date = in.readString();
        this.result = in.readString();
        if(this.type.equals(StatsRequestType.DCR)){
            this.road = in.readString();
            this.city = in.readString();
            this.t1 = in.readString();
            this.t2 = in.readString();
        }
    }

	public StatsCall(){
		
	}
	/**
	 * Starts with the date and a space. For DCR it appends road, city and t1, plus t2 when it is
	 * non-empty, so t2 must be non-null. For ACR it appends result, and when result equals
	 * device_id it wraps the line in a b tag inside a colored font tag. Any other type yields the
	 * date alone.
	 */
	public String summary(String device_id) {
		String sum = "";
		sum += date + " ";
        if(this.type.equals(StatsRequestType.DCR)){
            sum += " "+road+","+city+"\t"+t1 ;
            if(t2.length()>0) sum += ", " + t2;
        } else if(this.type.equals(StatsRequestType.ACR)){
            sum += result;
            if(device_id.equals(this.result)){
                sum = "<b>"+sum+"</b>";
                sum = "<font color=\"#33b5e5\">"+sum+"</font>";
            }
        }
		return sum;
	}

}
