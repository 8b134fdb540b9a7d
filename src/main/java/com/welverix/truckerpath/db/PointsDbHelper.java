/*
 * Serves service points from a bundled SQLite file. The constructor opens the file once through
 * ExternalDbOpenHelper. Each query method appends a WHERE clause to the shared column list in
 * commonSql and hands the full SQL to getPlacesForQuery, which turns each row into a ServicePoint.
 * Area searches turn a center and a radius in meters into an ellipse in degree space with
 * calculateDerivedPosition, optionally ANDed with a service or type filter built from the map
 * switches in the default SharedPreferences. Weigh station helpers select type 1 rows and rank
 * them in memory by GoogleMapUtils distance, and getInstance shares one helper, and so one open
 * database, with all callers.
 */
package com.welverix.truckerpath.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.welverix.truckerpath.R;
import com.welverix.truckerpath.parseservice.ServicePoint;
import com.welverix.truckerpath.parseservice.WeightStationStatus;
import com.welverix.truckerpath.utils.map.GoogleMapUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This is the manager for the database which provides getting points from databse
 * and all necessary magic :)
 * It's a singletone
 */
public class PointsDbHelper {
    private final static String DB_NAME = "default_service_places.sqlite";

    /**
     * Column names of the places table; the short codes are used as they stand, and most are read
     * into ServicePoint fields with the same names.
     */
    private static final String TABLE_NAME = "places";
    private static final String ID = "id";
    private static final String LATITUDE = "lat";
    private static final String LONGITUDE = "lng";
    private static final String TITLE = "ttl";
    private static final String SERVICE_ID = "sid";
    private static final String TYPE_ID = "tid";
    private static final String ADDRESS = "adr";
    private static final String RATING = "rtg";
    private static final String COUNTRY = "ctr";
    private static final String STATE = "stt";
    private static final String CITY = "cit";
    private static final String ZIP = "zip";
    private static final String RV_DUMP_STATION = "rvd";
    private static final String HIGHWAY = "hwy";
    private static final String EXIT = "ext";
    private static final String VRF = "vrf";
    private static final String UPD = "upd";
    private static final String PHONE = "phn";
    private static final String FAX = "fax";
    private static final String MPL = "mpl";
    private static final String WIFI = "wif";
    private static final String WEB = "web";
    private static final String BULK_DEF = "blk";
    private static final String SCALES = "scl";
    private static final String OVERNIGHT_PARKING = "opr";
    private static final String SHOWERS = "shw";
    private static final String TIRE_CARE = "trc";
    private static final String TRANSFLO_EXPRESS = "tfl";
    private static final String TRUCK_PARKING_SPOTS = "trk";
    private static final String ATM = "atm";
    private static final String TFP = "tfp";
    private static final String PET = "pet";
    private static final String PRE_PASS = "prp";
    private static final String POOL = "pll";
    private static final String FAX_SCAN_SERVICE = "fsn";

    /**
     * Every query starts with this column list, and getPlacesForQuery reads columns by position,
     * so this order must match the *_INDEX constants below. PET, POOL, FAX_SCAN_SERVICE and
     * PRE_PASS come last in that order, unlike the name constants above, so adding or moving a
     * column means changing both places.
     */
    private final static String commonSql = "SELECT " + ID + ", " + LATITUDE + ", " + LONGITUDE + ", " + TITLE + ", "
            + SERVICE_ID + ", " + TYPE_ID + ", " + ADDRESS + ", " + RATING + ", " + COUNTRY + ", "
            + STATE + ", " + CITY + ", " + ZIP + ", " + RV_DUMP_STATION + ", " + HIGHWAY + ", "
            + EXIT + ", " + VRF + ", " + UPD + ", " + PHONE + ", " + FAX + ", "
            + MPL + ", " + WIFI + ", " + WEB + ", " + BULK_DEF + ", "
            + SCALES + ", " + OVERNIGHT_PARKING + ", " + SHOWERS + ", " + TIRE_CARE + ", "
            + TRANSFLO_EXPRESS + ", " + TRUCK_PARKING_SPOTS + ", " + ATM + ", " + TFP + ", "
            + PET + ", " + POOL + ", " + FAX_SCAN_SERVICE + ", " + PRE_PASS
            + " FROM " + TABLE_NAME;

    /**
     * Zero-based cursor positions of each column in commonSql, e.g. LATITUDE is the second
     * selected column, so its index is 1.
     */
    private final static int ID_INDEX = 0;
    private final static int LATITUDE_INDEX = 1;
    private final static int LONGITUDE_INDEX = 2;
    private final static int TITLE_INDEX = 3;
    private final static int SERVICE_ID_INDEX = 4;
    private final static int TYPE_ID_INDEX = 5;
    private final static int ADDRESS_INDEX = 6;
    private final static int RATING_INDEX = 7;
    private final static int COUNTRY_INDEX = 8;
    private final static int STATE_INDEX = 9;
    private final static int CITY_INDEX = 10;
    private final static int ZIP_INDEX = 11;
    private final static int RV_DUMP_STATION_INDEX = 12;
    private final static int HIGHWAY_INDEX = 13;
    private final static int EXIT_INDEX = 14;
    private final static int VRF_INDEX = 15;
    private final static int UPD_INDEX = 16;
    private final static int PHONE_INDEX = 17;
    private final static int FAX_INDEX = 18;
    private final static int MPL_INDEX = 19;
    private final static int WIFI_INDEX = 20;
    private final static int WEB_INDEX = 21;
    private final static int BULK_DEF_INDEX = 22;
    private final static int SCALES_INDEX = 23;
    private final static int OVERNIGHT_PARKING_INDEX = 24;
    private final static int SHOWERS_INDEX = 25;
    private final static int TIRE_CARE_INDEX = 26;
    private final static int TRANSFLO_EXPRESS_INDEX = 27;
    private final static int TRUCK_PARKING_SPOTS_INDEX = 28;
    private final static int ATM_INDEX = 29;
    private final static int TFP_INDEX = 30;
    private final static int PET_INDEX = 31;
    private final static int POOL_INDEX = 32;
    private final static int FAX_SCAN_SERVICE_INDEX = 33;
    private final static int PRE_PASS_INDEX = 34;

    /**
     * Application context from getInstance, used to open the database and to read preferences and
     * resource defaults.
     */
    private Context context;
    // Database object to use it from everywhere in application
    private SQLiteDatabase database;
    // The only instance of the manager
    private static PointsDbHelper mInstance = null;


    /**
     * Method for accessing to instance
     *
     * @param context
     * @return Instance of this.
     */
    public static PointsDbHelper getInstance(Context context) {
        // Created on the first call only; later calls ignore their context argument and return the
        // same helper.
        if (mInstance == null) {
            // The application context is stored rather than the caller's context, so the
            // long-lived shared helper does not hold on to an Activity.
            mInstance = new PointsDbHelper(context.getApplicationContext());
        }
        return mInstance;
    }

    /*
     * Private constructor for this singleton class
     */
    private PointsDbHelper(Context context){
        this.context = context;
        // The database is opened during construction, so every query method can rely on database
        // being set.
        setUpDb();
    }

    /**
     * Opens database
     */
    private void setUpDb() {
        ExternalDbOpenHelper exDb = new ExternalDbOpenHelper(context, DB_NAME);
        database = exDb.openDataBase();
    }

    /**
     * Closes database
     */
    public void closeDb() {
        // Closes the connection held by the shared instance, which every caller of getInstance
        // uses.
        database.close();
    }

    /**
     * Get points by id
     *
     * @param ids Ids of points
     * @return List of points for given ids
     */
    public List<ServicePoint> getServicePointsByIds(List<Integer> ids) {
        // Builds an IN list from the ids, e.g. [4, 9, 12] gives " WHERE id in (4,9,12)"; a comma
        // goes before each id after the first.
        StringBuilder builder = new StringBuilder(" WHERE " + ID + " in (");
        for (int i = 0; i < ids.size(); i++) {
            Integer id = ids.get(i);
            if (i > 0) {
                builder.append(",");
            }
            builder.append(id);
        }
        builder.append(")");
        String query = commonSql + builder;
        // Rows come back in database order, not in the order of ids, and ids with no row are
        // simply absent.
        return getPlacesForQuery(query);
    }

    /**
     * Selects points inside circle with {@code radius} and center in {@code center} point
     *
     * @param center Center of circle for selection
     * @param radius Radius of circle for selection (meters)
     * @return List of found points
     */
    public List<? extends ServicePoint> getServicePoints(LatLng center, int radius) {
        List<LatLng> latLngs = new ArrayList<LatLng>();
        latLngs.add(center);
        // A single circle is handled as a road of one point, with map type preferences ignored so
        // every listed service and type is eligible.
        return getServicePointsForRoad(latLngs, radius, true);
    }

    /**
     * Selects points inside circles with {@code radius} and centers in {@code latLngs} point
     *
     * @param latLngs Centers of circle for selection
     * @param radius Radius of circle for selection (meters)
     * @return List of found points
     */
    public List<? extends ServicePoint> getServicePointsForRoad(List<LatLng> latLngs, int radius, boolean shouldMapTypeBeIgnored) {
        // pref holds an optional filter on service id or type id; it is joined to the area test
        // with AND only when non-empty, so with no filter the clause is just WHERE (...).
        String pref;
        if (shouldMapTypeBeIgnored) {
            pref = getContainsAllIncluded();
        } else {
            pref = getConstraintsFromPreferences();
        }

        if (pref.length() > 0) {
            pref = pref + " AND ";
        }
        StringBuilder whereBuilder = new StringBuilder(" WHERE " + pref);
        whereBuilder.append("(");
        boolean needOr = false;
        // Each center adds one ellipse test and the tests are joined with OR, so a row inside any
        // circle along the road matches.
        for (LatLng latLng : latLngs) {
            // The four derived points lie north, east, south and west of the center.
            // calculateDerivedPosition moves only half of radius, so top minus bottom spans the
            // whole radius in latitude and right minus left spans it in longitude.
            LatLng top = calculateDerivedPosition(latLng, radius, 0);
            LatLng right = calculateDerivedPosition(latLng, radius, 90);
            LatLng bottom = calculateDerivedPosition(latLng, radius, 180);
            LatLng left = calculateDerivedPosition(latLng, radius, 270);

            // Keeps rows inside an ellipse whose semi-axes are those spans: dLat²/spanLat² +
            // dLng²/spanLng² <= 1. For radius 2000 at the equator each span is about 0.018
            // degrees, so a row 0.009 degrees north scores 0.25 and matches. The longitude span
            // widens with latitude, which keeps the shape close to a circle in meters.
            String condition = "(" + LATITUDE + " - " + latLng.latitude + ")*(" + LATITUDE + " - " + latLng.latitude + ")/" +
                    (top.latitude - bottom.latitude) * (top.latitude - bottom.latitude) +
                    "+" + "(" + LONGITUDE + " - " + latLng.longitude + ")*(" + LONGITUDE + " - " + latLng.longitude + ")/" +
                    (right.longitude - left.longitude) * (right.longitude - left.longitude) + " <= 1";
            if (needOr) {
                whereBuilder.append(" OR ");
            }
            needOr = true;
            whereBuilder.append(condition);
        }

        whereBuilder.append(")");
        String query = commonSql + whereBuilder;
        return getPlacesForQuery(query);
    }

    /**
     * Free-text search: a row matches when its title, address, zip or city contains the pattern
     * anywhere, e.g. Dallas gives ttl LIKE '%Dallas%' OR adr LIKE '%Dallas%' and so on.
     */
    public List<? extends ServicePoint> findPlaces(String pattern) {
        // Escape single quotes so the pattern stays inside the string literal
        if (pattern != null) {
            // Example: O'Neil becomes O''Neil, which SQLite reads back as a single quote.
            pattern = pattern.replace("'", "''");
        }
        pattern = " LIKE '%" + pattern + "%' ";
        // The four LIKE tests are joined with OR and no other filter is added, so the map
        // preference switches do not limit search results.
        StringBuilder builder = new StringBuilder(" WHERE " + TITLE + pattern + " OR " + ADDRESS + pattern + " OR " + ZIP + pattern + " OR " + CITY + pattern);
        String query = commonSql + builder;
        return getPlacesForQuery(query);
    }

    /**
     * Selects weight stations inside circle with {@code radius} and center in {@code latLng} point
     *
     * @param latLng Center of circle for weight stations selection
     * @param radius Radius of circle for weight stations selection (meters)
     * @return List of found points
     */
    public List<ServicePoint> getNearbyWeightStations(LatLng latLng, double radius) {
        // Same half-radius derivation and ellipse test as getServicePointsForRoad, but for a
        // single center and with a double radius.
        LatLng top = calculateDerivedPosition(latLng, radius, 0);
        LatLng right = calculateDerivedPosition(latLng, radius, 90);
        LatLng bottom = calculateDerivedPosition(latLng, radius, 180);
        LatLng left = calculateDerivedPosition(latLng, radius, 270);

        String condition = "(" + LATITUDE + " - " + latLng.latitude + ")*(" + LATITUDE + " - " + latLng.latitude + ")/" +
                (top.latitude - bottom.latitude) * (top.latitude - bottom.latitude) +
                "+" + "(" + LONGITUDE + " - " + latLng.longitude + ")*(" + LONGITUDE + " - " + latLng.longitude + ")/" +
                (right.longitude - left.longitude) * (right.longitude - left.longitude) + " <= 1";

        // Type id 1 marks weigh stations throughout this class, matching the check in
        // getPlacesForQuery that gives such rows a WeightStationStatus.
        StringBuilder builder = new StringBuilder(" WHERE " + TYPE_ID + " = 1 AND " + condition);
        String query = commonSql + builder;
        return getPlacesForQuery(query);
    }

    /**
     * Selects all weight stations in database
     *
     * @return List of points
     */
    public List<ServicePoint> getAllWeighStations() {
        // Loads every type 1 row with no area limit; the nearest-station helpers below sort this
        // whole list in memory.
        StringBuilder builder = new StringBuilder(" WHERE " + TYPE_ID + " = 1");
        String query = commonSql + builder;
        return getPlacesForQuery(query);
    }

    /**
     * Finds the closest other weigh station by loading all of them, dropping the given one and
     * sorting the rest by distance from it.
     */
    public ServicePoint findNearestWeighStationToThis(final ServicePoint thisWeighStation) {
        // Copied into a new ArrayList so that the remove and sort below change only this local
        // list.
        List<ServicePoint> weightStations = new ArrayList<ServicePoint>(getAllWeighStations());
        // List.remove(Object) drops the first element that is equal by equals, so which entry
        // leaves the list depends on ServicePoint.equals.
        weightStations.remove(thisWeighStation);

        Collections.sort(weightStations, new Comparator<ServicePoint>() {
            @Override
            public int compare(ServicePoint lhs, ServicePoint rhs) {
                float leftDistance = GoogleMapUtils.distanceBetweenLatLngs(thisWeighStation.latLng, lhs.latLng);
                float rightDistance = GoogleMapUtils.distanceBetweenLatLngs(thisWeighStation.latLng, rhs.latLng);
                // Ascending by distance: 1 when lhs is farther, -1 when it is closer and 0 on
                // ties, so element 0 ends up nearest.
                return (leftDistance > rightDistance) ? 1 : (leftDistance < rightDistance) ? -1 : 0;
            }
        });
        // If the list is empty after the remove, get(0) throws IndexOutOfBoundsException.
        return weightStations.get(0);
    }

    /**
     * Returns an empty list when the nearest weigh station to latLng is more than radius meters
     * away. Otherwise it returns that station, followed by its nearest neighbour when the two lie
     * within 3320 meters of each other.
     */
    public List<ServicePoint> getNearestWeighStationAndTwinInRadius(final LatLng latLng, final double radius) {
        List<ServicePoint> stations = new ArrayList<ServicePoint>();

        List<ServicePoint> weightStations = new ArrayList<ServicePoint>(getAllWeighStations());
        Collections.sort(weightStations, new Comparator<ServicePoint>() {
            @Override
            public int compare(ServicePoint lhs, ServicePoint rhs) {
                float leftDistance = GoogleMapUtils.distanceBetweenLatLngs(latLng, lhs.latLng);
                float rightDistance = GoogleMapUtils.distanceBetweenLatLngs(latLng, rhs.latLng);
                return (leftDistance > rightDistance) ? 1 : (leftDistance < rightDistance) ? -1 : 0;
            }
        });
        // get(0) throws IndexOutOfBoundsException when the table holds no weigh stations.
        ServicePoint thisWeighStation = weightStations.get(0);
        if (GoogleMapUtils.distanceBetweenLatLngs(latLng, thisWeighStation.latLng) > radius) {
            return stations;
        }

        stations.add(thisWeighStation);
        // Loads and sorts all weigh stations a second time, now around the chosen station.
        ServicePoint otherWeighStation = findNearestWeighStationToThis(thisWeighStation);
        float maxWeighStationTwinDistanceInMeters = 3320.0f;
        // Example: stations 1500 m apart give isTwins true and a list of two, while stations 5000
        // m apart give a list of one.
        boolean isTwins = GoogleMapUtils.distanceBetweenLatLngs(otherWeighStation.latLng, thisWeighStation.latLng) < maxWeighStationTwinDistanceInMeters;
        if (isTwins) {
            stations.add(otherWeighStation);
        }
        return stations;
    }

    /**
     * Looks up one row by id; get(0) throws IndexOutOfBoundsException when no row has that id.
     */
    public ServicePoint findServicePointForId(final int id) {
        StringBuilder builder = new StringBuilder(" WHERE " + ID + " = " + id);
        String query = commonSql + builder;
        return getPlacesForQuery(query).get(0);
    }

    /**
     * Runs any SQL built on commonSql and maps each row to a new ServicePoint by column index. It
     * is the only place rows are read, so every query must keep the commonSql column order.
     */
    private List<ServicePoint> getPlacesForQuery(final String query) {
        final List<ServicePoint> result = new ArrayList<ServicePoint>();

        Cursor pointsCursor = database.rawQuery(query, null);

        // On an empty result moveToFirst leaves the cursor after the last row, so the isAfterLast
        // check returns an empty list without entering the loop.
        pointsCursor.moveToFirst();
        if (!pointsCursor.isAfterLast()) {
            do {
                ServicePoint point = new ServicePoint();

                // Should parse as weight station or as just service point
                if (pointsCursor.getInt(TYPE_ID_INDEX) == 1) {
                    // Weigh station rows also get a WeightStationStatus built from the row id
                    // narrowed to int, with -1 as the second argument.
                    point.status = new WeightStationStatus((int) pointsCursor.getLong(ID_INDEX), -1);
                }

                point.id = pointsCursor.getLong(ID_INDEX);
                Double latitude = pointsCursor.getDouble(LATITUDE_INDEX);
                Double longitude = pointsCursor.getDouble(LONGITUDE_INDEX);
                point.latLng = new LatLng(latitude, longitude);
                point.title = pointsCursor.getString(TITLE_INDEX);
                point.sid = pointsCursor.getInt(SERVICE_ID_INDEX);
                point.tid = pointsCursor.getInt(TYPE_ID_INDEX);
                point.adr = pointsCursor.getString(ADDRESS_INDEX);
                point.rtg = pointsCursor.getInt(RATING_INDEX);
                point.ctr = pointsCursor.getString(COUNTRY_INDEX);
                point.stt = pointsCursor.getString(STATE_INDEX);
                point.cit = pointsCursor.getString(CITY_INDEX);
                point.zip = pointsCursor.getInt(ZIP_INDEX);
                point.rvd = pointsCursor.getInt(RV_DUMP_STATION_INDEX);
                point.hwy = pointsCursor.getString(HIGHWAY_INDEX);
                point.ext = pointsCursor.getString(EXIT_INDEX);
                point.vrf = pointsCursor.getInt(VRF_INDEX);
                point.upd = pointsCursor.getString(UPD_INDEX);
                point.phn = pointsCursor.getString(PHONE_INDEX);
                point.fax = pointsCursor.getString(FAX_INDEX);
                point.mpl = pointsCursor.getInt(MPL_INDEX);
                // Several integer columns become booleans through a non-zero test, while others
                // stay as int counts or codes, following the ServicePoint field types.
                point.wif = (pointsCursor.getInt(WIFI_INDEX) != 0);
                String web = pointsCursor.getString(WEB_INDEX);
                // A stored web value of "0" becomes null on the ServicePoint.
                if (web.equals("0")) {
                    web = null;
                }
                point.web = web;
                point.blk = pointsCursor.getInt(BULK_DEF_INDEX);
                point.scl = (pointsCursor.getInt(SCALES_INDEX) != 0);
                point.opr = (pointsCursor.getInt(OVERNIGHT_PARKING_INDEX) != 0);
                point.shw = pointsCursor.getInt(SHOWERS_INDEX);
                point.trc = pointsCursor.getInt(TIRE_CARE_INDEX);
                point.tfl = (pointsCursor.getInt(TRANSFLO_EXPRESS_INDEX) != 0);
                point.trk = pointsCursor.getInt(TRUCK_PARKING_SPOTS_INDEX);
                point.atm = pointsCursor.getInt(ATM_INDEX);
                point.tfp = (pointsCursor.getInt(TFP_INDEX) != 0);
                point.pet = (pointsCursor.getInt(PET_INDEX) != 0);
                point.pll = (pointsCursor.getInt(POOL_INDEX) != 0);
                point.fsn = (pointsCursor.getInt(FAX_SCAN_SERVICE_INDEX) != 0);
                point.prp = (pointsCursor.getInt(PRE_PASS_INDEX) != 0);
                result.add(point);

            } while (pointsCursor.moveToNext());
        }
        // The cursor is closed before returning; the points keep only the primitive and String
        // values read from it.
        pointsCursor.close();
        return result;
    }

    /**
     * Calculate lat & lng for next around point
     * at radius of source point and certain bearing
     *
     * @param source  Source point
     * @param range
     * @param bearing Direction
     * @return new point
     */
    private LatLng calculateDerivedPosition(LatLng source, double range, double bearing) {
        // Returns the point reached from source by moving half of range meters along bearing
        // degrees on a sphere with this Earth radius in meters.
        double EarthRadius = 6378137;

        double latA = Math.toRadians(source.latitude);
        double lonA = Math.toRadians(source.longitude);
        // Half of range becomes an angle, e.g. range 2000 gives 1000 / 6378137 ≈ 0.000157 radians,
        // about 0.009 degrees.
        double angularDistance = range * 0.5 / EarthRadius;
        double trueCourse = Math.toRadians(bearing);

        // Great-circle destination latitude; with bearing 0 it reduces to latA + angularDistance,
        // a move straight north.
        double lat = Math.asin(Math.sin(latA) * Math.cos(angularDistance) +
                Math.cos(latA) * Math.sin(angularDistance) * Math.cos(trueCourse));

        double dlon = Math.atan2(Math.sin(trueCourse) * Math.sin(angularDistance)
                        * Math.cos(latA),
                Math.cos(angularDistance) - Math.sin(latA) * Math.sin(lat));


        // Adds the longitude change and wraps the sum into the range -π to π, so a move across the
        // 180th meridian comes out on the other side.
        double lon = ((lonA + dlon + Math.PI) % (2 * Math.PI)) - Math.PI;

        return new LatLng(Math.toDegrees(lat), Math.toDegrees(lon));
    }

    /*
     * SHULD BE GIVEN SIDS = ({SIDS}) INCLUDED AND ALL TIDS
     */
    private String getContainsAllIncluded() {
        // Fixed filter used when map preferences are ignored. It allows service ids 1 to 8 and
        // type ids 1, 3, 4, 5, 6, 8, 9, 10 and 11, including type 5, which getTypeScope never
        // adds.
        return "( " + SERVICE_ID + " IN (1, 2, 3, 4, 5, 6, 7, 8) OR " + TYPE_ID + " IN (1, 3, 4, 5, 6, 8, 9, 10, 11) )";
    }

    /*
     * Creates string for sql requests with type and service ids according to user preferences
     */
    private String getConstraintsFromPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Each scope is an empty string when no switch in its group is on, so the branches below
        // cover services only, types only, neither or both.
        String sids = getSidScope(prefs).toString();
        String tids = getTypeScope(prefs).toString();

        // Example: only the weigh station switch on gives " tid IN (1)"; with no switch on, an
        // empty string is returned and the area test applies alone.
        if (sids.length() != 0 && tids.length() == 0) {
            return " " + SERVICE_ID + " IN " + getSidScope(prefs);
        }
        if (sids.length() == 0 && tids.length() != 0) {
            return " " + TYPE_ID + " IN " + getTypeScope(prefs);
        }
        if (sids.length() == 0 && tids.length() == 0) {
            return "";
        }

        // With both groups present a row passes when either its service or its type is enabled,
        // e.g. ( sid IN (1) OR tid IN (1,3)).
        return "( " + SERVICE_ID + " IN " + getSidScope(prefs) + " OR " + TYPE_ID + " IN " + getTypeScope(prefs) + ")";
    }

    /*
     * Gets SIDS from service providers
     */
    private StringBuilder getSidScope(SharedPreferences prefs) {
        // Each enabled switch appends its service ids with a trailing comma; a switch that was
        // never set falls back to its boolean default in resources.
        StringBuilder sids = new StringBuilder("(");
        if (prefs.getBoolean("map_truckstops", context.getResources().getBoolean(R.bool.default_preference_map_truckstops))) {
            sids.append("3, 6, 7,");
        }
        if (prefs.getBoolean("map_tapetro", context.getResources().getBoolean(R.bool.default_preference_map_tapetro))) {
            sids.append("4, 5,");
        }
        if (prefs.getBoolean("map_pilotfly", context.getResources().getBoolean(R.bool.default_preference_map_pilotfly))) {
            sids.append("2, 8,");
        }
        if (prefs.getBoolean("map_loves", context.getResources().getBoolean(R.bool.default_preference_map_loves))) {
            sids.append("1,");
        }
        // Drops the last character: the trailing comma, or the opening parenthesis when nothing
        // was appended. Then ")" alone has length 1 and is cleared below. Example: only map_loves
        // on gives "(1," then "(1" then "(1)".
        sids.delete(sids.length() - 1, sids.length());
        sids.append(")");
        if (sids.length() == 1) {
            sids.delete(0, sids.length());
        }
        return sids;
    }

    /*
     * Gets TIDS from service providers
     */
    private StringBuilder getTypeScope(SharedPreferences prefs) {
        // Same steps as getSidScope but for type ids, e.g. weigh stations and hotels on gives
        // "(1,10)".
        StringBuilder tids = new StringBuilder("(");
        if (prefs.getBoolean("map_weighstations", context.getResources().getBoolean(R.bool.default_preference_map_weighstations))) {
            tids.append("1,");
        }
        if (prefs.getBoolean("map_restareas", context.getResources().getBoolean(R.bool.default_preference_map_restareas))) {
            tids.append("3,");
        }
        if (prefs.getBoolean("map_walmarts", context.getResources().getBoolean(R.bool.default_preference_map_walmarts))) {
            tids.append("4,");
        }
        if (prefs.getBoolean("map_catscales", context.getResources().getBoolean(R.bool.default_preference_map_catscales))) {
            tids.append("6,");
        }
        if (prefs.getBoolean("map_parking", context.getResources().getBoolean(R.bool.default_preference_map_parking))) {
            tids.append("8,");
        }
        if (prefs.getBoolean("map_fuelstation", context.getResources().getBoolean(R.bool.default_preference_map_fuelstation))) {
            tids.append("9,");
        }
        if (prefs.getBoolean("map_hotels", context.getResources().getBoolean(R.bool.default_preference_map_hotels))) {
            tids.append("10,");
        }
        if (prefs.getBoolean("map_washes", context.getResources().getBoolean(R.bool.default_preference_map_washes))) {
            tids.append("11,");
        }
        // Same trailing-comma trim and empty check as in getSidScope; with no switch on the result
        // is an empty builder.
        tids.delete(tids.length() - 1, tids.length());
        tids.append(")");
        if (tids.length() == 1) {
            tids.delete(0, tids.length());
        }
        return tids;
    }
}
