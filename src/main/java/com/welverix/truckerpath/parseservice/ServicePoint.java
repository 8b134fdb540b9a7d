/*
 * Holds one map point loaded from the local points database, with every attribute in a public
 * field, and a numeric place type (tid) and sub-type (sid) that together choose the map pin
 * drawable. Points are identified by id alone: equals and hashCode use only id, and
 * updateWithPoint refreshes every other field while keeping that identity. The class is Parcelable
 * so a point can travel between Android components. writeToParcel and the private Parcel
 * constructor must handle the fields in the same order. Signal attaches a weigh station status to
 * a point through the status field.
 */
package com.welverix.truckerpath.parseservice;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.welverix.truckerpath.R;

public class ServicePoint implements Parcelable{
    public long id;
    public int tid;
    public int sid;
    public int vrf;
    public String upd;
    public String title;
    public LatLng latLng;
    public String ctr;
    public String stt;
    public String cit;
    public String adr;
    public int zip;
    public String phn;
    public String fax;
    public String hwy;
    public String ext;
    public int mpl;
    public int rtg;
    public boolean wif;
    public String web;
    public int blk;
    public boolean scl;
    public boolean opr;
    public int rvd;
    public int shw;
    public int trc;
    public boolean tfl;
    public int trk;
    public int atm;
    public boolean tfp;
    public boolean pet;
    public boolean pll;
    public boolean fsn;
    public boolean prp;
    /**
     * Filled in by Signal when a "WeighStation" row's ident matches this point's id; it is
     * parcelled last and copied by reference in updateWithPoint.
     */
    public WeightStationStatus status;

    public ServicePoint() {
    }

    /**
     * Two ServicePoints are equal when their ids match, whatever their other fields hold. Any
     * other object falls back to Object identity.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof ServicePoint){
            ServicePoint point = (ServicePoint) o;
            return this.id == point.id;
        }
        else return super.equals(o);
    }

    /**
     * Follows equals, so equal points meet in hash maps and sets.
     */
    @Override
    public int hashCode() {
        // Folds the high 32 bits of id into the low 32 with XOR. For example, id 2^32 + 1 gives 1
        // ^ 1 = 0, and id 7 gives 7.
        return (int) (id ^ (id >>> 32));
    }

    /**
     * Android looks up this exact static field name to rebuild ServicePoint instances and arrays
     * from a Parcel.
     */
    public static final Parcelable.Creator<ServicePoint> CREATOR = new Parcelable.Creator<ServicePoint>() {
        @Override
        public ServicePoint createFromParcel(Parcel source) {
            return new ServicePoint(source);
        }
        @Override
        public ServicePoint[] newArray(int size) {
            return new ServicePoint[size];
        }
    };

    /**
     * Maps the type pair to a pin drawable. Only tid 2 looks at sid. Any tid without a case,
     * including 5, falls to the undefined pin.
     */
    public static int getPinResourceByPlaceType(int tid, int sid){
        switch (tid){
            case 1: //weighstations
                return R.drawable.pin_weighstations;
            case 2: //truckstops
                // Sub-types 1 to 8 each have a pin. Any other sid, such as 0 or 9, gets the
                // undefined pin instead of the generic truck stop pin used by 6.
                switch (sid){
                    case 1: //loves
                        return R.drawable.pin_truckstops_loves;
                    case 2: //pilot
                        return R.drawable.pin_truckstops_pilot;
                    case 3: //wilco_hess
                        return R.drawable.pin_truckstops_wilco_hess;
                    case 4: //petro
                        return R.drawable.pin_truckstops_petro;
                    case 5: //ta
                        return R.drawable.pin_truckstops_ta;
                    case 6:
                        return R.drawable.pin_truckstops;
                    case 7: //am_best
                        return R.drawable.pin_truckstops_am_best;
                    case 8: //flying_j
                        return R.drawable.pin_truckstops_flying_j;
                    default: //undefined
                        return R.drawable.pin_ws_undefine;
                }
            case 3: //rest_areas
                return R.drawable.pin_restareas;
            case 4: //walmarts
                return R.drawable.pin_walmarts;
            case 6: //catscales
                return R.drawable.pin_catscales;
            case 7: //campgrounds
                return R.drawable.pin_campgrounds;
            case 8: //parking
                return R.drawable.pin_parking;
            case 9: //fuel_station
                return R.drawable.pin_fuel_station;
            case 10: //hotels
                return R.drawable.pin_hotels;
            case 11: //washes
                return R.drawable.pin_washes;
            default: //undefined
                return R.drawable.pin_ws_undefine;
        }
    }

    /**
     * Convenience for drawing this point's own pin from its current tid and sid.
     */
    public int getPinResource(){
        return getPinResourceByPlaceType(tid, sid);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Every field is written in declaration order. The Parcel constructor below reads them back in
     * exactly this sequence, so any added, removed or reordered field must change both places
     * together or later values will be misread.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeInt(this.tid);
        dest.writeInt(this.sid);
        dest.writeInt(this.vrf);
        dest.writeString(this.upd);
        dest.writeString(this.title);
        dest.writeParcelable(this.latLng, 0);
        dest.writeString(this.ctr);
        dest.writeString(this.stt);
        dest.writeString(this.cit);
        dest.writeString(this.adr);
        dest.writeInt(this.zip);
        dest.writeString(this.phn);
        dest.writeString(this.fax);
        dest.writeString(this.hwy);
        dest.writeString(this.ext);
        dest.writeInt(this.mpl);
        dest.writeInt(this.rtg);
        // Booleans are written as one byte, 1 for true and 0 for false, and read back as "not
        // zero".
        dest.writeByte((byte) (this.wif ? 1 : 0));
        dest.writeString(this.web);
        dest.writeInt(this.blk);
        dest.writeByte((byte) (this.scl ? 1 : 0));
        dest.writeByte((byte) (this.opr ? 1 : 0));
        dest.writeInt(this.rvd);
        dest.writeInt(this.shw);
        dest.writeInt(this.trc);
        dest.writeByte((byte) (this.tfl ? 1 : 0));
        dest.writeInt(this.trk);
        dest.writeInt(this.atm);
        dest.writeByte((byte) (this.tfp ? 1 : 0));
        dest.writeByte((byte) (this.pet ? 1 : 0));
        dest.writeByte((byte) (this.pll ? 1 : 0));
        dest.writeByte((byte) (this.fsn ? 1 : 0));
        dest.writeByte((byte) (this.prp ? 1 : 0));
        dest.writeParcelable(this.status, 0);
    }

    /**
     * Only reachable through CREATOR. It mirrors writeToParcel read for read.
     */
    private ServicePoint(Parcel in) {
        this.id = in.readLong();
        this.tid = in.readInt();
        this.sid = in.readInt();
        this.vrf = in.readInt();
        this.upd = in.readString();
        this.title = in.readString();
        // The class loader is needed so readParcelable can rebuild the LatLng and, further down,
        // the WeightStationStatus types.
        this.latLng = in.readParcelable(LatLng.class.getClassLoader());
        this.ctr = in.readString();
        this.stt = in.readString();
        this.cit = in.readString();
        this.adr = in.readString();
        this.zip = in.readInt();
        this.phn = in.readString();
        this.fax = in.readString();
        this.hwy = in.readString();
        this.ext = in.readString();
        this.mpl = in.readInt();
        this.rtg = in.readInt();
        this.wif = in.readByte() != 0;
        this.web = in.readString();
        this.blk = in.readInt();
        this.scl = in.readByte() != 0;
        this.opr = in.readByte() != 0;
        this.rvd = in.readInt();
        this.shw = in.readInt();
        this.trc = in.readInt();
        this.tfl = in.readByte() != 0;
        this.trk = in.readInt();
        this.atm = in.readInt();
        this.tfp = in.readByte() != 0;
        this.pet = in.readByte() != 0;
        this.pll = in.readByte() != 0;
        this.fsn = in.readByte() != 0;
        this.prp = in.readByte() != 0;
        this.status = in.readParcelable(WeightStationStatus.class.getClassLoader());
    }

    @Override
    public String toString() {
        return "ServicePoint{" +
                "id=" + id +
                ", tid=" + tid +
                ", sid=" + sid +
                ", vrf=" + vrf +
                ", upd='" + upd + '\'' +
                ", title='" + title + '\'' +
                ", latLng=" + latLng +
                ", ctr='" + ctr + '\'' +
                ", stt='" + stt + '\'' +
                ", cit='" + cit + '\'' +
                ", adr='" + adr + '\'' +
                ", zip=" + zip +
                ", phn='" + phn + '\'' +
                ", fax='" + fax + '\'' +
                ", hwy='" + hwy + '\'' +
                ", ext='" + ext + '\'' +
                ", mpl=" + mpl +
                ", rtg=" + rtg +
                ", wif=" + wif +
                ", web='" + web + '\'' +
                ", blk=" + blk +
                ", scl=" + scl +
                ", opr=" + opr +
                ", rvd=" + rvd +
                ", shw=" + shw +
                ", trc=" + trc +
                ", tfl=" + tfl +
                ", trk=" + trk +
                ", atm=" + atm +
                ", tfp=" + tfp +
                ", pet=" + pet +
                ", pll=" + pll +
                ", fsn=" + fsn +
                ", prp=" + prp +
                ", status=" + status +
                '}';
    }

    /**
     * Builds a lowercase search string from title, address and zip, separated by spaces. For
     * example, title "Exit Stop", adr "1 Main St", zip 12345 gives "exit stop 1 main st 12345". A
     * null string field appears as the word "null".
     */
    public String getKeyWords() {
        return (title + " " + adr + " " + zip).toLowerCase();
    }

    /**
     * Copies every field except id from the given point, so this object stays equal to, and hashes
     * like, the same point. LatLng and status are shared by reference, not copied.
     */
    public void updateWithPoint(ServicePoint point) {
        this.tid = point.tid;
        this.sid = point.sid;
        this.vrf = point.vrf;
        this.upd = point.upd;
        this.title = point.title;
        this.latLng = point.latLng;
        this.ctr = point.ctr;
        this.stt = point.stt;
        this.cit = point.cit;
        this.adr = point.adr;
        this.zip = point.zip;
        this.phn = point.phn;
        this.fax = point.fax;
        this.hwy = point.hwy;
        this.ext = point.ext;
        this.mpl = point.mpl;
        this.rtg = point.rtg;
        this.wif = point.wif;
        this.web = point.web;
        this.blk = point.blk;
        this.scl = point.scl;
        this.opr = point.opr;
        this.rvd = point.rvd;
        this.shw = point.shw;
        this.trc = point.trc;
        this.tfl = point.tfl;
        this.trk = point.trk;
        this.atm = point.atm;
        this.tfp = point.tfp;
        this.pet = point.pet;
        this.pll = point.pll;
        this.fsn = point.fsn;
        this.prp = point.prp;
        this.status = point.status;
    }
}
