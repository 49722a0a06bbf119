/*
 * Lists directory entries from a JSON array; each row shows a name, address, phone, email, an
 * optional distance and a static map image. Two references hold the data: mOriginalData is the
 * full set from the constructor or setData, and mData is what the list shows. The state filter and
 * the location sort both build mData from mOriginalData, noFilterDirectories points mData back to
 * the full set, and each of them ends by redrawing. Only the location sort clears hideDistance, so
 * distances appear only in that view.
 */
package mx.galrilix.radec.adapters;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import mx.galrilix.radec.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectoryListAdapter extends BaseAdapter{

    private LayoutInflater mInflater;
    private JSONArray mData;
    /**
     * The full set that every filter starts from; filters choose from it or reorder it but never
     * shrink it.
     */
    private JSONArray mOriginalData;
    /**
     * True except after filterDirectoriesByLocation; getView hides the distance while it is set.
     */
    private boolean hideDistance;

    public DirectoryListAdapter(Context context, JSONArray data){
        mData = data;

        mOriginalData = data;
        mInflater = LayoutInflater.from(context);
        hideDistance = true;
    }

    public void setData(JSONArray data){
        mData = data;
        // Both references now point to the new array, which drops any filter; hideDistance keeps
        // its current value.
        mOriginalData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.length();
    }

    @Override
    public Object getItem(int i) {
        try {
            return mData.get(i);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public long getItemId(int i) {
        // Row ids are positions, so they change whenever a filter reorders the rows.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        JSONObject item = (JSONObject) getItem(i);
        if(view == null)
            view = mInflater.inflate(R.layout.directory_list_item, viewGroup, false);

        TextView name = (TextView) view.findViewById(R.id.directory_list_item_name);
        TextView address = (TextView) view.findViewById(R.id.directory_list_item_address);
        TextView number = (TextView) view.findViewById(R.id.directory_list_item_phone);
        TextView email = (TextView) view.findViewById(R.id.directory_list_item_email);
        TextView distance = (TextView) view.findViewById(R.id.directory_list_item_distance);
        ImageView mapImage = (ImageView) view.findViewById(R.id.directory_list_item_image);

        try {
            String coordinates = "";
            if(item.has("location") ){

                // With both coordinates, the map is centred on "lat,lng" with a red marker there.
                // For example, lat 19.4 and lng -99.1 give "19.4,-99.1". Without them, the address
                // text is the centre and no marker is drawn.
                if(item.getJSONObject("location").has("lat") && item.getJSONObject("location").has("lng")){
                    double lat = item.getJSONObject("location").getDouble("lat");
                    double lng = item.getJSONObject("location").getDouble("lng");

                    coordinates = lat + "," + lng;

                    String url = "https://maps.googleapis.com/maps/api/staticmap?center=" + coordinates + "&zoom=15&size=300" +
                            "x300&maptype=roadmap&markers=color:red|" + coordinates;

                    ImageLoader.getInstance().displayImage(  url , mapImage);
                } else {

                    // The address is free text and may contain characters like '#' or '&'
                    coordinates = Uri.encode(item.getString("address"));
                    String url = "https://maps.googleapis.com/maps/api/staticmap?center=" + coordinates + "&zoom=15&size=300" +
                            "x300&maptype=roadmap";
                    ImageLoader.getInstance().displayImage(  url , mapImage);

                }
            } else {
                // No map: the empty address shows the logo and stops a recycled row's pending map.
                ImageLoader.getInstance().displayImage(null, mapImage);
            }

            // A recycled row may have hidden fields that this item has.
            name.setVisibility(View.VISIBLE);
            address.setVisibility(View.VISIBLE);
            number.setVisibility(View.VISIBLE);
            email.setVisibility(View.VISIBLE);

            if(item.has("name") )
                name.setText(item.getString("name"));
            else
                name.setVisibility(View.INVISIBLE);

            if(item.has("address") )
                address.setText(item.getString("address"));
            else
                address.setVisibility(View.INVISIBLE);

            if(item.has("phone"))
                number.setText(item.getString("phone"));
            else
                number.setVisibility(View.INVISIBLE);

            if(item.has("email")){
                // An email stored as the text "null" is treated as absent.
                if(item.getString("email").equals("null"))
                    email.setVisibility(View.INVISIBLE);
                else
                    email.setText(item.getString("email"));
            }
            else
                email.setVisibility(View.INVISIBLE);

            // The distance shows only when the location sort has run and this item received a
            // "distance" value.
            if(hideDistance || !item.has("distance"))
                distance.setVisibility(View.INVISIBLE);
            else{
                distance.setText(item.getString("distance"));
                distance.setVisibility(View.VISIBLE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }

    public void filterDirectoriesByState(String state){
        hideDistance = true;

        JSONArray filteredData = new JSONArray();

        if(mOriginalData != null) {
            for(int i = 0; i < mOriginalData.length(); i++){
                try {
                    String data = mOriginalData.get(i).toString();

                    // Keeps each entry whose JSON text contains the state text anywhere after its
                    // first character, ignoring case, in any field. For example, "jalisco" matches
                    // an entry whose address contains "Jalisco".
                    if(data.toLowerCase().indexOf(state.toLowerCase()) > 0){
                        filteredData.put(mOriginalData.get(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        mData = filteredData;
        this.notifyDataSetChanged();
    }

    public void filterDirectoriesByLocation(final double userLat, final double userLng){
        hideDistance = false;
        // A sorted copy of the full set is built here; entries that are not JSON objects are
        // logged and left out.
        List<JSONObject> objects = new ArrayList<JSONObject>();

        JSONArray filteredData = new JSONArray();

        if(mOriginalData != null) {
            for(int i = 0; i < mOriginalData.length(); i++){
                try {
                    objects.add(mOriginalData.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Sorts by ascending distance, items without coordinates last.
            Collections.sort(objects, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject jsonObject, JSONObject jsonObject2) {
                    double difference;
                    try {
                        double distance1 = DistanceInMeters(userLat, userLng,
                                jsonObject.getJSONObject("location").getDouble("lat"),
                                jsonObject.getJSONObject("location").getDouble("lng"));
                        double distance2 = DistanceInMeters(userLat, userLng,
                                jsonObject2.getJSONObject("location").getDouble("lat"),
                                jsonObject2.getJSONObject("location").getDouble("lng"));
                        difference = distance1 - distance2;
                    } catch (JSONException e) {
                        // This is reached when either item lacks coordinates. An item without them
                        // compares as greater and sorts later, and two such items compare as
                        // equal.
                        difference = Boolean.compare(!hasCoordinates(jsonObject), !hasCoordinates(jsonObject2));
                    }
                    // For example, 1200.5 m against 800 m gives a difference of 400.5, which is
                    // positive, so the second item comes first.
                    return  Double.compare(difference, 0);
                }
            });
        }

        for(int i = 0; i < objects.size(); i++){
            try {

                JSONObject locationObject = objects.get(i).getJSONObject("location");
                Log.d("DIRECTORY_LOCATION", locationObject.toString());
                // Items without coordinates throw on the line above, so they get no "distance" but
                // are still added below. The value is stored on the same objects that
                // mOriginalData holds. For example, 12345.67 m divided by 1000 is 12.34567, which
                // rounds to "12 km".
                objects.get(i).put("distance", Math.round(DistanceInMeters(userLat, userLng, locationObject.getDouble("lat"), locationObject.getDouble("lng")) / 1000) + " km");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            filteredData.put(objects.get(i));
        }

        mData = filteredData;
        this.notifyDataSetChanged();
    }

    private static boolean hasCoordinates(JSONObject item) {
        JSONObject location = item.optJSONObject("location");
        return location != null && location.has("lat") && location.has("lng");
    }

    public void noFilterDirectories(){
        hideDistance = true;
        // Restores the full set. Distances stored by an earlier location sort stay on the objects,
        // but the flag hides them.
        mData = mOriginalData;
        this.notifyDataSetChanged();
    }

    public double DistanceInMeters(double startLat, double startLong,
                                   double endLat, double endLong) {

        float[] results = new float[3];
        Location.distanceBetween(startLat, startLong, endLat, endLong, results);
        BigDecimal big = new BigDecimal(results[0]);
        // Location.distanceBetween writes the distance in meters to results[0], and the value is
        // rounded half up to two decimals, so 1523.456 becomes 1523.46.
        big = big.setScale(2, RoundingMode.HALF_UP);
        return big.doubleValue();
    }
}
