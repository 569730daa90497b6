/*
 * Shows the user's downloaded routes in a checkable list and deletes the checked ones on a
 * background thread. The click handler posts `deleteTask` to the worker thread. That task reads
 * the checked positions, removes each route's files and clears its full flag, then stores the
 * deleted ids under a per-user preference key. It then hands back to the main thread to shrink the
 * list, report `RESULT_OK` and finish. The activity and its adapter share one `routes` list, so
 * removing items there is what the adapter shows.
 */
package me.solledor.android.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import app.media.BackgroundHandlerThread;
import app.util.FadeInImageListener;
import app.util.AppPrefs;
import app.util.TourRepository;
import app.util.SolleDorUtils;

import me.solledor.android.R;
import me.solledor.android.SolleDorApp;
import me.solledor.android.model.SessionState;
import me.solledor.android.model.Tour;

public class RouteDeleteActivity extends AppBaseActivity {
    private DisplayImageOptions imageOptions;
    /**
     * The same list object is handed to the adapter, so `removeAll` here changes what the adapter
     * counts and draws.
     */
    private List<Tour> routes;
    private BaseAdapter adapter;
    private ListView listView;
    private Button deleteButton;
    /**
     * A thread can be started only once, so this worker runs at most one deletion pass per
     * activity instance.
     */
    private BackgroundHandlerThread deleteWorker;

    @Override
    public void onBackPressed() {
        // Reports result code 9999 to the caller before the default back handling closes the
        // activity, so a back press is told apart from a finished deletion.
        setResult(9999);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_delete_routes);

        SolleDorApp application = (SolleDorApp) getApplicationContext();
        SessionState routeManager = application.getAppState();
        // Read once at creation; later changes to the session are not reloaded into this screen.
        routes = routeManager.getDownloadedRouteList();

        deleteWorker = new BackgroundHandlerThread("deleting_routes_thread", 5);

        listView = findViewById(R.id.list_view);
        deleteButton = findViewById(R.id.button_routes_delete);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the worker is alive, further clicks post nothing, so repeated taps cannot
                // queue a second deletion. The calls run in this order: start, then prepare, then
                // post.
                if (!deleteWorker.isAlive()) {
                    deleteWorker.start();
                    deleteWorker.prepare();
                    deleteWorker.post(deleteTask);
                }
            }
        });

        // One placeholder covers loading, a missing URL and a failed load. Images are cached in
        // memory and on disk so that scrolling back does not fetch them again.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.android_placeholder_background)
                .showImageForEmptyUri(R.drawable.android_placeholder_background)
                .showImageOnFail(R.drawable.android_placeholder_background)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        adapter = new RouteListAdapter(this, routes);
        listView.setAdapter(adapter);

    }

    @Override
    public void onError() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Runs on the worker thread. File deletion and repository writes happen off the UI thread;
     * only the list update and finish are posted back through `handler`.
     */
    private final Runnable deleteTask = new Runnable() {
        @Override
        public void run() {
            final ArrayList<Tour> checkedTours = new ArrayList<Tour>();
            // The array holds only positions whose check state was set. A false value means an
            // item was unchecked again, so it is skipped. For example, {0:true, 2:false, 3:true}
            // yields the tours at positions 0 and 3.
            SparseBooleanArray checked = listView.getCheckedItemPositions();
            int size = checked.size(); // number of key-value pairs in the array
            for (int i = 0; i < size; i++) {
                int key = checked.keyAt(i);
                boolean value = checked.valueAt(i);
                if (value) {
                    Tour tour = (Tour) adapter.getItem(key);
                    checkedTours.add(tour);
                }
            }

            // Sized to the checked count, so every slot is filled by the loop below. With nothing
            // checked, an empty array is saved and the activity still finishes with `RESULT_OK`.
            final String[] deletedRouteIds = new String[checkedTours.size()];

            int index = 0;
            for (Tour route : checkedTours) {
                // Each route's local files are removed first, then it is saved as no longer fully
                // downloaded, and only then is its id recorded.
                SolleDorUtils.deleteRouteFiles(RouteDeleteActivity.this, route.getId());
                TourRepository.saveRouteWithFullFlag(route, false);
                deletedRouteIds[index] = route.getId();
                index++;
            }

            //Store the deleted route ids for the current user
            AppPrefs.saveStringArray(deletedRouteIds,   "deleted_ids_of_" + AppPrefs.getUserName());

            // Removing the routes from the list, setResult and finish are posted back to the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    //Delete routes from list
                    routes.removeAll(checkedTours);
                    // The list was changed on this thread just before the notify call, so the
                    // adapter never sees the shrunken list without being told.
                    adapter.notifyDataSetChanged();
                    // When embedded in a parent activity, the result is set on the parent so the
                    // caller of the parent receives it.
                    if (getParent() == null) {
                        setResult(Activity.RESULT_OK, null);
                    } else {
                        getParent().setResult(Activity.RESULT_OK, null);
                    }
                    finish();
                }
            });
        }
    };

    /**
     * Inner (non-static) class so it can read the activity's `imageOptions`. It renders each
     * `Tour` with a recycled view holder.
     */
    private final class RouteListAdapter extends BaseAdapter {
        private Context context;
        private List<Tour> routes;
        private LayoutInflater inflater;

        private ImageLoadingListener imageListener = new FadeInImageListener();

        public RouteListAdapter(Context context, List<Tour> routes) {
            this.context = context;
            this.routes = routes;
            // The inflater comes from the given context, so rows use that activity's theme.
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public Tour getItem(int position) {
            return routes.get(position);
        }

        public int getCount() {
            return routes.size();
        }

        public long getItemId(int position) {
            return 0;
        }

        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Inflates a row only when no recycled view is offered, and caches its child views in the
         * tag. Recycled rows then skip the `findViewById` lookups.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            RouteViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_route_detail, parent, false);
                holder = new RouteViewHolder();
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumb_view);
                holder.titleText = (TextView) convertView.findViewById(R.id.list_text_item_name);
                holder.summaryText = (TextView) convertView.findViewById(R.id.list_text_item_summary);
                holder.durationText = (TextView) convertView.findViewById(R.id.list_text_tour_time);
                holder.distanceText = (TextView) convertView.findViewById(R.id.list_text_tour_distance);
                convertView.setTag(holder);
            } else {
                holder = (RouteViewHolder) convertView.getTag();
            }
            // Every bound field is set again for each position, so a recycled row never keeps the
            // previous route's text or image.
            final Tour route = getItem(position);
            final String url = route.getImageUrl();
            ImageLoader.getInstance().displayImage(url, holder.thumbnail, imageOptions, imageListener);
            holder.titleText.setText(route.getTitle());
            holder.summaryText.setText(route.getSummary());
            // The cast applies before the division, giving whole minutes. For example, a duration
            // of 125.9 becomes 125, then 125 / 60 = 2.
            holder.durationText.setText(String.format(context.getString(R.string.minutes), (int) route.getDuration() / 60));
            // Rounds to whole metres with the default locale, e.g. 1234.6 becomes " 1235 m".
            holder.distanceText.setText(String.format(" %.0f m", route.getDistance()));
            return convertView;
        }
    }

    /**
     * Plain holder stored in the row's tag; its fields are filled once per inflated row.
     */
    private static final class RouteViewHolder {
        public TextView titleText;
        public TextView summaryText;
        public ImageView thumbnail;
        public TextView durationText;
        public TextView distanceText;
    }

}
