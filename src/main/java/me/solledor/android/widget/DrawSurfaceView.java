/*
 * Reads the current route, the playing index and the last known location from app state once, in
 * the constructor. For each target point it draws an arrow around the compass, offset by bearing
 * and a distance capped at 70, and a labelled marker whose horizontal position follows the
 * bearing. loadMarkers adds the indoor location at the current playing index as a point.
 * setUserLocation, setOffset and setDistanceNext update the position, heading offset and distance
 * label used by the next onDraw.
 */
package me.solledor.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import me.solledor.android.R;
import me.solledor.android.SolleDorApp;
import me.solledor.android.model.Tour;
import me.solledor.android.model.GeoPoint;

import app.util.SolleDorUtils;

import timber.log.Timber;

/**
 * This View handles overlaying text elements as well as the arrows over the
 * current camera view.
 */
public class DrawSurfaceView extends View {

    private Bitmap centerBitmap;
    /**
     * Indexed in step with points and markerIcons; a point is drawn only when both its bitmaps are
     * non-null.
     */
    private Bitmap[] directionIcons;
    private Bitmap[] markerIcons;
    Paint paint = new Paint();
    /**
     * Zero until onSizeChanged runs, so markers are placed at x = 0 before the first layout.
     */
    private double viewWidth;
    private double viewHeight = 0.0f;
    private String distanceNext = "--";
    private SolleDorApp app;
    private Tour currentRoute;
    GeoPoint userLocation;
    /**
     * In degrees as used: onDraw subtracts it from each bearing to get the angle relative to the
     * device heading.
     */
    private double bearingOffset = 0.0f;
    private ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();

    /**
     * Requires the application context to be a SolleDorApp whose state holds a current route and a
     * non-null last known location, since both are dereferenced here.
     */
    public DrawSurfaceView(Context context, AttributeSet attrs)  {
        super(context, attrs);

        // Must be set before the cast below and before loadMarkers, which both read this field.
        this.context = context;

        // Create default options for drawing
        paint.setColor(Color.WHITE);
        paint.setTextSize(50);
        paint.setStrokeWidth(SolleDorUtils.dipToPxInt(getContext(), 2));
        paint.setAntiAlias(true);


        // Load the resource for final composition
        centerBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.compass);

        app = (SolleDorApp) DrawSurfaceView.this.context.getApplicationContext();
        currentRoute = app.getAppState().getCurrentRoute();
        userLocation = new GeoPoint(app.getAppState().getLastKnownLocation().getLatitude(), app.getAppState().getLastKnownLocation().getLongitude(), app.getAppState().getLastKnownLocation().getProvider());
        loadMarkers();

    }

    /**
     * Determines the bearing from the phone to the destination marker. Used to adjust the directional arrows.
     */
    protected static double bearing(double startLat, double startLng, double endLat, double endLng) {
        // Initial great-circle bearing; atan2 returns -180 to 180, and adding 360 modulo 360 maps
        // it to 0 to 360, so a target due west gives -90, then 270.
        double frome_lat = Math.toRadians(startLat);
        double tolat_rad = Math.toRadians(endLat);
        double diff_lon = Math.toRadians(endLng - startLng);
        double y = Math.sin(diff_lon) * Math.cos(tolat_rad);
        double x = Math.cos(frome_lat) * Math.sin(tolat_rad)
                - Math.sin(frome_lat) * Math.cos(tolat_rad) * Math.cos(diff_lon);
        double angle = Math.atan2(y, x);
        double f_angle = Math.toDegrees(angle);
        return (f_angle + 360) % 360;
    }

    /**
     * Returns the distance in meters from one point to another.
     */
    protected double distanceMeters(GeoPoint point1, GeoPoint point2){
        // Haversine formula: c is the central angle in radians, scaled by the Earth's radius in
        // kilometres and then by 1000 for metres. Example: 0.001 degrees of latitude gives about
        // 111 m.
        double lat1 = point1.latitude;
        double lng1 = point1.longitude;
        double lat2 = point2.latitude;
        double lng2 = point2.longitude;
        double earthRadius = 6371; //in kilometers
        double dLat = Math.toRadians(lat2-lat1);
        double dLng = Math.toRadians(lng2-lng1);
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
                Math.sin(dLng/2) * Math.sin(dLng/2) * Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        return earthRadius * c * 1000;
    }

    /**
     * Load the destionation markers to draw related to the currently loaded route.
     */
    public void loadMarkers(){
        // A marker is added only for routes with more than one location. The current playing index
        // is a position in the indoor list (chapter and duration entries included).
        if(currentRoute.getLocations().size() > 1){
            int currentPlayingIndex = app.getAppState().getCurrentPlayingIndex();
            // The index from app state must be valid for getIndoorLocations; the label is the
            // destination prefix string followed by the location title.
            points.add(new GeoPoint(currentRoute.getIndoorLocations().get(currentPlayingIndex).getLatitude(), currentRoute.getIndoorLocations().get(currentPlayingIndex).getLongitude(), context.getString(R.string.destination_marker_prefix) + currentRoute.getIndoorLocations().get(currentPlayingIndex).getTitle()));
        }

        // Both icon arrays are sized and filled after points is complete, so all three share the
        // same indexes.
        markerIcons = new Bitmap[points.size()];
        for(int x=0; x<markerIcons.length; x++){
            markerIcons[x] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ar_marker);
        }
        directionIcons = new Bitmap[points.size()];
        for(int x=0; x<directionIcons.length; x++){
            directionIcons[x] = BitmapFactory.decodeResource(context.getResources(), R.drawable.filled_arrow);
        }
    }

    /**
     * Changes the shared userLocation in place without invalidating, so the new position shows on
     * the next draw.
     */
    public void setUserLocation(double myLatitude, double myLongitude){
        userLocation.latitude = myLatitude;
        userLocation.longitude = myLongitude;
    }

    // on ondraw, we compute each marker's xy coordinate from the bearing and position,
    // then ratio this to the UI.
    @Override
    protected void onDraw(Canvas canvas) {


        canvas.drawBitmap(centerBitmap, 0, 0, paint);
        // The center comes from the compass bitmap, not the view, so arrows are placed around the
        // compass drawn at the top-left.
        int  centerX = (centerBitmap.getWidth()/2);
        int  centerY = (centerBitmap.getHeight()/2);


        for(int x=0; x<directionIcons.length; x++){
            Bitmap icon = directionIcons[x];
            Bitmap marker = markerIcons[x];
            GeoPoint location = points.get(x);
            final double distananceToMarker = distanceMeters(userLocation, location);

            if (icon != null && marker != null) {

                // checking the maximum visibility threshold
                double distance = distananceToMarker;

                // Metres are used directly as a pixel radius: a target 200 m away puts its arrow
                // 70 px from the compass center.
                if (distance > 70)
                    distance = 70;

                double x1;
                double y1;
                double newAngle = bearing(userLocation.latitude, userLocation.longitude, location.latitude, location.longitude) - bearingOffset;
                if (newAngle < 0){
                    newAngle = (newAngle+360)%360;
                }
                // x1 is sin times distance, and y1 is the absolute cosine part recovered with
                // sqrt. It is negated between 90 and 270 degrees so arrows for targets behind the
                // heading point downward.
                x1 = Math.sin(Math.toRadians(newAngle)) * distance;
                y1 = Math.sqrt(Math.pow(distance, 2) - Math.pow(x1, 2));

                if(newAngle>90&&newAngle<270){
                    y1 *= -1;
                }

                // One pixel step per degree equal to viewWidth/90. Example: width 1080 gives 12 px
                // per degree, so 30 degrees gives a shift of 360 px before the marker's half width
                // is subtracted.
                double shiftRatio = viewWidth /90;
                double shift = newAngle*shiftRatio;

                x1 = x1 - icon.getWidth()/2;
                y1 = y1 + icon.getHeight()/2;

                canvas.drawBitmap(icon, centerX + (int) x1, centerY - (int) y1, paint);



                int markerSpaceFromLeft = marker.getWidth()/2;
                int markerH = marker.getHeight()/2;

                shift = shift - markerSpaceFromLeft;

                // From 0 to 45 degrees the marker sits right of center. From 315 degrees up it
                // goes left: at 350 degrees with width 1080, 540 - (4320 - 4200) = 420, minus half
                // the marker width. Any other angle places it at nine widths, off screen.
                if(newAngle <= 45){
                    location.x = (float) (viewWidth /2+shift);
                }else if (newAngle >= 315){
                    location.x = (float) (viewWidth /2-((viewWidth *4)-shift));
                }else{
                    location.x = (float) (viewWidth *9);
                }

                // The marker's vertical position is fixed at mid-height plus half the marker
                // height, whatever the distance.
                location.y = (float)viewHeight/2 + markerH;


                Paint.FontMetrics metrics = paint.getFontMetrics();
                Rect bounds = new Rect();
                paint.getTextBounds(location.description, 0, location.description.length(), bounds);

                Paint paint2 = new Paint();
                paint2.setColor(Color.parseColor("#e74d31"));

                // Font metrics top is negative, so this box spans the text's ascent and descent
                // with 5 px extra above and below and 10 px on each side.
                Rect rect1 = new Rect();
                rect1.left = (int)(location.x) -10;
                rect1.top = (int)(location.y + metrics.top - 5);
                rect1.right =  (int)location.x + bounds.width() +10;
                rect1.bottom =  (int)(location.y + metrics.bottom + 5);

                canvas.drawRect(rect1, paint2);
                canvas.drawText(location.description, location.x, location.y, paint);


                Paint paint3 = new Paint();
                paint3.setColor(Color.parseColor("#4d4b4e"));

                // The distance box hangs under the label box at the same left edge, sized to the
                // distanceNext text plus 20 px across and 10 px down.
                Rect rectd = new Rect();
                Rect rectInner = new Rect();
                String str = distanceNext;
                paint.getTextBounds(str, 0, str.length(), rectInner );
                rectd.left = rect1.left;
                rectd.right = rect1.left + rectInner.width() + 20;
                rectd.top = rect1.bottom;
                rectd.bottom = rectd.top + rectInner.height() + 10;

                canvas.drawRect(rectd, paint3);

                canvas.drawText(distanceNext, location.x, rectd.bottom - 5, paint);

            }

        }
    }

    private Context context;
    /**
     * Stores the view size that onDraw uses to place markers.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Timber.tag("onSizeChanged").d("in here w=" + w + " h=" + h);
        viewWidth = w;
        viewHeight = h;
    }

    public void setDistanceNext(String string){
        distanceNext = string;
    }

    public void setOffset(float offset){
        bearingOffset = offset;
    }

}
