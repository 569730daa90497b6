/*
 * Renders the current route's landmarks and places-to-visit texts as Markdown with HTML into two
 * text views. onCreateView and loadData each build a Markwon instance that adds a NoUnderlineSpan
 * to each link and colours links with the theme colour, and each turns every newline into <br>
 * before rendering. The route is read from the app state on each call, so loadData redraws from
 * whatever route is current; bindData ignores results. LinkTouchListener makes links tappable by
 * mapping a touch to a character offset and calling the ClickableSpan found there.
 */
package app.route;

import android.content.Context;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.UpdateAppearance;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.Markwon;
import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.RenderProps;
import io.noties.markwon.core.MarkwonTheme;
import io.noties.markwon.html.HtmlPlugin;
import io.noties.markwon.movement.MovementMethodPlugin;

import me.solledor.android.R;
import me.solledor.android.SolleDorApp;
import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.Tour;

import org.commonmark.node.Link;

import timber.log.Timber;

public class TourDescriptionFragment extends BaseFragment {
    private static final String TAG = "SolleDor." + TourDescriptionFragment.class.getSimpleName();
    private TextView landmarksView;
    private TextView placesToVisitView;

    public TourDescriptionFragment() {

    }

    public static TourDescriptionFragment newInstance() {
        return new TourDescriptionFragment();
    }

    /**
     * Redraws both views from the current route. It returns at once when the fragment has no
     * activity and changes nothing when there is no current route. It writes to the views found in
     * onCreateView, so that must have run first.
     */
    @Override
    public void loadData() {
        Timber.tag(TAG).i("%s", "[invalidate]:");
        if (getActivity() == null) return;
        Tour route = ((SolleDorApp) getActivity().getApplicationContext()).getAppState().getCurrentRoute();
        if (route != null) {
            // As in onCreateView, each "\n" is turned into "<br>", so single newlines keep
            // their line breaks.
            final Markwon markwon = Markwon.builder(context)
                    .usePlugin(MovementMethodPlugin.link())
                    .usePlugin(HtmlPlugin.create())
                    .usePlugin(new AbstractMarkwonPlugin() {

                        // Span for Link nodes; its only effect is clearing the underline.
                        private Object createSpan(MarkwonConfiguration configuration, RenderProps props) {
                            return new NoUnderlineSpan();
                        }

                        @Override
                        public void configureSpansFactory(@NonNull MarkwonSpansFactory.Builder builder) {
                            // appendFactory adds this factory next to any already registered for
                            // Link, so each link gets a NoUnderlineSpan in addition to its other
                            // spans.
                            builder.appendFactory(Link.class, (configuration, props) -> createSpan(configuration, props));
                        }

                        @Override
                        public void configureTheme(@NonNull MarkwonTheme.Builder builder) {
                            // Link text colour comes from the theme_color resource.
                            builder.linkColor(ContextCompat.getColor(getContext(),R.color.theme_color));
                        }
                    })
                    .build();
            // Empty text clears the view's current content.
            if (!TextUtils.isEmpty(route.getLandmarks())) {
                markwon.setMarkdown(landmarksView, route.getLandmarks().replace("\n","<br>"));
            } else {
                landmarksView.setText("");
            }
            if (!TextUtils.isEmpty(route.getPlacesToVisit())) {
                markwon.setMarkdown(placesToVisitView, route.getPlacesToVisit().replace("\n","<br>"));
            } else {
                placesToVisitView.setText("");
            }
        }
    }

    @Override
    public void bindData(Object result) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_description_tab, container, false);
        landmarksView = view.findViewById(R.id.desc_landmarks);
        placesToVisitView = view.findViewById(R.id.desc_places);

        Tour route = ((SolleDorApp) getActivity().getApplicationContext()).getAppState().getCurrentRoute();
        // Touch listeners are set before any text, so links respond whenever text is set later,
        // including by loadData.
        landmarksView.setOnTouchListener(new LinkTouchListener());
        placesToVisitView.setOnTouchListener(new LinkTouchListener());
        if (route != null) {
            final Markwon markwon = Markwon.builder(context)
                    .usePlugin(MovementMethodPlugin.link())
                    .usePlugin(HtmlPlugin.create())
                    .usePlugin(new AbstractMarkwonPlugin() {

                        private Object createSpan(MarkwonConfiguration configuration, RenderProps props) {
                            return new NoUnderlineSpan();
                        }

                        @Override
                        public void configureSpansFactory(@NonNull MarkwonSpansFactory.Builder builder) {
                            builder.appendFactory(Link.class, (configuration, props) -> createSpan(configuration, props));
                        }

                        @Override
                        public void configureTheme(@NonNull MarkwonTheme.Builder builder) {
                            builder.linkColor(ContextCompat.getColor(getContext(),R.color.theme_color));
                        }
                    })
                    .build();
            // Unlike loadData, empty fields are simply skipped here, since the views were just
            // inflated.
            if (!TextUtils.isEmpty(route.getLandmarks())) {
                markwon.setMarkdown(landmarksView, route.getLandmarks().replace("\n","<br>"));
            }
            if (!TextUtils.isEmpty(route.getPlacesToVisit())) {
                markwon.setMarkdown(placesToVisitView, route.getPlacesToVisit().replace("\n","<br>"));
            }
        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Maps touches to links in a TextView's spanned text. Only ACTION_DOWN and ACTION_UP over a
     * ClickableSpan are consumed; the first span found gets onClick on UP only, and every other
     * touch returns false so the view handles it as usual.
     */
    public static class LinkTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            TextView widget = (TextView) v;

            CharSequence text = widget.getText();
            if (text instanceof Spanned) {
                Spanned buffer = (Spanned) text;
                int action = event.getAction();
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    // Converts the touch point to layout coordinates by subtracting the padding
                    // and adding the scroll. Example: x = 50 with 10 px left padding and scrollX 0
                    // gives finalX 40.
                    int finalX = x - widget.getTotalPaddingLeft();
                    int finalY = y - widget.getTotalPaddingTop();
                    finalX += widget.getScrollX();
                    finalY += widget.getScrollY();
                    Layout layout = widget.getLayout();
                    int line = layout.getLineForVertical(finalY);
                    int offset = layout.getOffsetForHorizontal(line, finalX);
                    // Spans covering exactly the touched offset; an empty array means the touch
                    // missed every link.
                    ClickableSpan[] spans = buffer.getSpans(offset, offset, ClickableSpan.class);
                    if (spans.length != 0) {
                        if (action == MotionEvent.ACTION_UP) {
                            ClickableSpan linkSpan = spans[0];
                            linkSpan.onClick(widget);
                        }
                        // DOWN is consumed too, so this view receives the rest of the gesture,
                        // including the UP that fires the click.
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Character style whose only effect is drawing text without an underline.
     */
    public static class NoUnderlineSpan extends CharacterStyle implements UpdateAppearance {
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }
    }
}
