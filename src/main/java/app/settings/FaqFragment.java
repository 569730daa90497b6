/*
 * Shows seven collapsible FAQ entries together with markdown-rendered help text. onCreateView
 * looks up each header, its answer panel and its arrow, and routes every header click to onClick.
 * It also renders two string resources through a Markwon instance whose links use the accent
 * colour and an added no-underline span. onClick toggles the matching answer and arrow, and logs
 * an analytics event on each expand. Expanding the seventh entry also scrolls the page toward
 * contactText, using scrollToView and accumulateOffset to find that view's position.
 */
package app.settings;

import app.route.TourDescriptionFragment;

import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.amplitude.api.Amplitude;
import com.github.aakira.expandablelayout.ExpandableLinearLayout;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.Markwon;
import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.RenderProps;
import io.noties.markwon.core.MarkwonTheme;
import io.noties.markwon.html.HtmlPlugin;
import io.noties.markwon.movement.MovementMethodPlugin;

import me.solledor.android.R;
import me.solledor.android.fragment.BaseFragment;

import org.commonmark.node.Link;

public class FaqFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Numbered 1 to 7 to match the faq_header ids; each answer pairs with the arrow of the same
     * number.
     */
    private ExpandableLinearLayout faqAnswer1, faqAnswer2, faqAnswer3, faqAnswer4, faqAnswer5, faqAnswer6, faqAnswer7;
    private ImageView faqArrow1, faqArrow2, faqArrow3, faqArrow4, faqArrow5, faqArrow6, faqArrow7;
    private ScrollView scrollView;
    /**
     * contactText is used only as a scroll target, while supportText and feedbackText receive
     * rendered markdown.
     */
    private TextView contactText, feedbackText, supportText;

    /**
     * Used by the help tabs pager to build its first page.
     */
    public static FaqFragment newInstance() {
        return new FaqFragment();
    }

    @Override
    public void loadData() {

    }

    /**
     * Each case reads the panel's current state to choose between collapse and expand, then sets
     * the arrow to expand_more when the panel is collapsed and to chevron_up when it is open. Only
     * the expand branch logs an event.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.faq_header_1:
                if (faqAnswer1.isExpanded()) {
                    faqAnswer1.collapse();
                    faqArrow1.setImageResource(R.drawable.ic_expand_more_24dp);
                } else {
                    faqAnswer1.expand();
                    faqArrow1.setImageResource(R.drawable.ic_chevron_up_24dp);
                    Amplitude.getInstance().logEvent("Expand FAQ item");
                }
                break;

            case R.id.faq_header_2:
                if (faqAnswer2.isExpanded()) {
                    faqAnswer2.collapse();
                    faqArrow2.setImageResource(R.drawable.ic_expand_more_24dp);
                } else {
                    faqAnswer2.expand();
                    faqArrow2.setImageResource(R.drawable.ic_chevron_up_24dp);
                    Amplitude.getInstance().logEvent("Expand FAQ item");
                }
                break;

            case R.id.faq_header_3:
                if (faqAnswer3.isExpanded()) {
                    faqAnswer3.collapse();
                    faqArrow3.setImageResource(R.drawable.ic_expand_more_24dp);
                } else {
                    faqAnswer3.expand();
                    faqArrow3.setImageResource(R.drawable.ic_chevron_up_24dp);
                    Amplitude.getInstance().logEvent("Expand FAQ item");
                }
                break;

            case R.id.faq_header_4:
                if (faqAnswer4.isExpanded()) {
                    faqAnswer4.collapse();
                    faqArrow4.setImageResource(R.drawable.ic_expand_more_24dp);
                } else {
                    faqAnswer4.expand();
                    faqArrow4.setImageResource(R.drawable.ic_chevron_up_24dp);
                    Amplitude.getInstance().logEvent("Expand FAQ item");
                }
                break;

            case R.id.faq_header_5:
                if (faqAnswer5.isExpanded()) {
                    faqAnswer5.collapse();
                    faqArrow5.setImageResource(R.drawable.ic_expand_more_24dp);
                } else {
                    faqAnswer5.expand();
                    faqArrow5.setImageResource(R.drawable.ic_chevron_up_24dp);
                    Amplitude.getInstance().logEvent("Expand FAQ item");
                }
                break;

            case R.id.faq_header_6:
                if (faqAnswer6.isExpanded()) {
                    faqAnswer6.collapse();
                    faqArrow6.setImageResource(R.drawable.ic_expand_more_24dp);
                } else {
                    faqAnswer6.expand();
                    faqArrow6.setImageResource(R.drawable.ic_chevron_up_24dp);
                    Amplitude.getInstance().logEvent("Expand FAQ item");
                }
                break;

            // Unlike the other entries, expanding this one also scrolls to contactText after
            // logging.
            case R.id.faq_header_7:
                if (faqAnswer7.isExpanded()) {
                    faqAnswer7.collapse();
                    faqArrow7.setImageResource(R.drawable.ic_expand_more_24dp);
                } else {
                    Amplitude.getInstance().logEvent("Expand FAQ item");
                    faqAnswer7.expand();
                    faqArrow7.setImageResource(R.drawable.ic_chevron_up_24dp);
                    // Posted to the view's queue so the offset is measured after the current click
                    // has been handled.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollToView(scrollView, contactText);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Measures the view's vertical offset inside the scroll view at once, then smooth-scrolls
     * there 300 ms later with x fixed at 0. The delayed scroll runs on the scrollView field rather
     * than the parameter; the only caller passes that same field.
     */
    private void scrollToView(final ScrollView scrollViewParent, View view) {
        // Get deepChild Offset
        final Point childOffset = new Point();
        accumulateOffset(scrollViewParent, view.getParent(), view, childOffset);
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, childOffset.y);
            }
        }, 300);
    }

    /**
     * Walks upward from child, adding each view's left and top, which are positions within its own
     * parent, until the parent equals targetParent. For example, a text at top 40 in a layout at
     * top 600 inside a scroll-view content view at top 0 gives y = 640. targetParent must be an
     * ancestor of child; otherwise the walk climbs past every ViewGroup and the cast fails.
     */
    private void accumulateOffset(ViewGroup targetParent, ViewParent ancestor, View child, Point offset) {
        ViewGroup parent = (ViewGroup) ancestor;
        offset.x += child.getLeft();
        offset.y += child.getTop();
        if (parent.equals(targetParent))
            return;
        accumulateOffset(targetParent, parent.getParent(), parent, offset);
    }

        @Override
    public void bindData(Object data) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_faq, container, false);

        scrollView = view.findViewById(R.id.scroll_view);

        // Lookups appear out of numeric order, but every header, answer and arrow is wired to the
        // ids of its own number.
        View faqHeader1 = view.findViewById(R.id.faq_header_1);
        faqAnswer1 = view.findViewById(R.id.faq_answer_1);
        faqArrow1 = view.findViewById(R.id.faq_arrow_1);

        View faqHeader2 = view.findViewById(R.id.faq_header_2);
        faqAnswer2 = view.findViewById(R.id.faq_answer_2);
        faqArrow2 = view.findViewById(R.id.faq_arrow_2);

        View faqHeader5 = view.findViewById(R.id.faq_header_5);
        faqAnswer5 = view.findViewById(R.id.faq_answer_5);
        faqArrow5 = view.findViewById(R.id.faq_arrow_5);

        View faqHeader6 = view.findViewById(R.id.faq_header_6);
        faqAnswer6 = view.findViewById(R.id.faq_answer_6);
        faqArrow6 = view.findViewById(R.id.faq_arrow_6);

        View faqHeader3 = view.findViewById(R.id.faq_header_3);
        faqAnswer3 = view.findViewById(R.id.faq_answer_3);
        faqArrow3 = view.findViewById(R.id.faq_arrow_3);

        View faqHeader4 = view.findViewById(R.id.faq_header_4);
        faqAnswer4 = view.findViewById(R.id.faq_answer_4);
        faqArrow4 = view.findViewById(R.id.faq_arrow_4);

        View faqHeader7 = view.findViewById(R.id.faq_header_7);
        faqAnswer7 = view.findViewById(R.id.faq_answer_7);
        faqArrow7 = view.findViewById(R.id.faq_arrow_7);

        contactText = view.findViewById(R.id.faq_text_contact);
        supportText = view.findViewById(R.id.faq_text_support);
        feedbackText = view.findViewById(R.id.faq_text_feedback);
        // All seven headers share this fragment as their listener, so onClick tells them apart by
        // view id.
        faqHeader1.setOnClickListener(this);
        faqHeader2.setOnClickListener(this);
        faqHeader3.setOnClickListener(this);
        faqHeader4.setOnClickListener(this);
        faqHeader5.setOnClickListener(this);
        faqHeader6.setOnClickListener(this);
        faqHeader7.setOnClickListener(this);

        // Gives links the accent colour and appends TourDescriptionFragment's NoUnderlineSpan to
        // every rendered link.
        AbstractMarkwonPlugin plugin = new AbstractMarkwonPlugin() {
            @Override
            public void configureTheme(@NonNull final MarkwonTheme.Builder builder) {
                builder.linkColor(ContextCompat.getColor(getContext(), R.color.accent));
            }
            @Override
            public void configureSpansFactory(@NonNull final MarkwonSpansFactory.Builder builder) {
                builder.appendFactory(Link.class, (MarkwonConfiguration configuration, RenderProps props) -> {return new TourDescriptionFragment.NoUnderlineSpan();});
            }
        };
        // Markdown setup
        final Markwon markwon = Markwon.builder(context)
                .usePlugin(MovementMethodPlugin.link())
                .usePlugin(HtmlPlugin.create())
                .usePlugin(plugin)
                .build();
        // Markdown text setup
        markwon.setMarkdown(supportText, getString(R.string.faq_text_contact));
        // feedbackText renders settings_faq_text; contactText gets no markdown here.
        markwon.setMarkdown(feedbackText, getString(R.string.settings_faq_text));

        return view;
    }

}
