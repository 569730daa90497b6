/*
 * Shows the details of the session's current route: a Markwon-rendered description and landmark
 * list, the author's avatar, name and bio, the cover image, the title and the playlist. It also
 * handles following and unfollowing the author. loadData reads the tour and fills the views that
 * onCreateView bound. The bio is shortened by setTruncatedText, which waits for layout and then
 * appends a clickable label through buildExpandableText; clicking the label restores the full text
 * saved in the view's tag and truncates again, so the two methods alternate. Following is updated
 * in the UI at once, then sent to the presenter created in onAttach; bindData can later put back
 * the state saved before the click.
 */
package app.route;

import app.handler.AuthorHandler2;
import app.handler.Message2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.UpdateAppearance;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.nostra13.universalimageloader.core.ImageLoader;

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
import me.solledor.android.activity.AppBaseActivity;
import me.solledor.android.activity.AuthorDetailActivity;
import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.Tour;
import me.solledor.android.model.event.RouteContentClickEvent;
import me.solledor.android.model.UserProfile2;

import app.broadcast.ApiClient;
import app.util.Analytics;
import app.util.SolleDorUtils;

import org.commonmark.node.Link;

import callbacks.TextLinkSpan;

import timber.log.Timber;

public class RouteDetailFragment2 extends BaseFragment {


  /**
   * Lets a host follow this fragment's lifecycle; each callback fires only if a listener was set
   * before the matching lifecycle step.
   */
  public interface RouteDetailListener {

    void onFragmentAttached(RouteDetailFragment2 fragment);

    void onFragmentViewCreated(RouteDetailFragment2 fragment);

    void onFragmentDetached(RouteDetailFragment2 fragment);
  }

  private static final String TAG = "SolleDor." + RouteDetailFragment2.class.getSimpleName();
  private TextView descriptionText;
  private TextView authorNameText;
  private TextView bioText;
  private ImageView authorAvatar;
  private TextView landmarksText;
  private View routeContent;
  private View noRouteView;

  public void setListener(RouteDetailListener listener) {
    this.listener = listener;
  }

  private RouteDetailListener listener;
  private ImageView indoorIcon;
  private View landmarksContainer;
  private View infoButton;
  private AppCompatImageView routeImage;
  private AppCompatTextView titleText;
  private AppCompatTextView playlistSongsText;
  private View authorContainer;
  private View playlistContainer;
  /**
   * Holds the author's follow state from before the last follow click; refreshFollowState uses it
   * to put the UI and the model back to that state.
   */
  private boolean following = false;
  private View followButton;
  private TextView followLabel;
  private ImageView followIcon;
  /**
   * Set by loadData from the current tour; stays null until then, and onFollowClick does nothing
   * while it is null.
   */
  private UserProfile2 author;

  /**
   * Makes the last occurrence of textToTruncate clickable. If the text does not contain it, the
   * copy is returned without a span. Clicking restores the full text saved in the view's tag and
   * then truncates again with the other label.
   */
  private SpannableStringBuilder buildExpandableText(
      Spanned spanText, final TextView bioView, final int End, final String textToTruncate,
      final boolean needMoreBtn) {
    SpannableStringBuilder mSpn = new SpannableStringBuilder(spanText);
    String temp = spanText.toString();
    // The span covers the last occurrence, so the label appended at the end is the part that
    // becomes clickable, even if the same words also appear earlier in the bio.
    if (temp.contains(textToTruncate)) {
      mSpn.setSpan(new TextLinkSpan(false) {
        @Override
        public void onClick(View widget) {

          // Resetting the layout params and the text requests a new layout, which the
          // global-layout listener registered by setTruncatedText needs before it can measure
          // lines.
          bioView.setLayoutParams(bioView.getLayoutParams());
          bioView.setText(bioView.getTag().toString(), TextView.BufferType.SPANNABLE);
          bioView.invalidate();
          // The two labels alternate: after the truncated form (needMoreBtn true) the full text is
          // shown with the "more" label and maxLine -1, and a click on that label goes back to two
          // lines with "show less".
          if (needMoreBtn) {
            setTruncatedText(bioView, -1, getString(R.string.more), false);
          } else {
            setTruncatedText(bioView, 2, getString(R.string.show_less), true);
          }
        }
      }, temp.lastIndexOf(textToTruncate), temp.lastIndexOf(textToTruncate) + textToTruncate.length(), 0);


    }
    return mSpn;


  }

  /**
   * Only the label and the icon change; the author model is updated by the callers.
   */
  private void updateFollowState(boolean follow) {
    if (follow) {
      followLabel.setText(R.string.following);
      followIcon.setImageResource(R.drawable.ic_verify);
    } else {
      followLabel.setText(R.string.follow);
      followIcon.setImageResource(R.drawable.ic_add_round);
    }
  }

  /**
   * Registered in a field initializer so it exists before the fragment is started, which
   * registerForActivityResult requires.
   */
  ActivityResultLauncher<Intent> authorDetailLauncher = registerForActivityResult(
      new ActivityResultContracts.StartActivityForResult(), result -> onAuthorResult(result));

  private static void onAuthorResult(ActivityResult result) {
    result.getResultCode();
  }

  private void onFollowClick(View view) {


    // A user who is not logged in is sent to sign-up instead; the follow state stays as it was.
    if (!getSession().isLoggedIn()) {
      SolleDorUtils.startSignUpForResult(getActivity(), 1, 10015);
      return;
    }

    if (author == null) {
      return;
    }
    // The previous state is saved before the toggle, so that refreshFollowState can put it back
    // and sendFollowMessage can choose the message code from it.
    following = author.isFollowing();
    boolean isFollowing = !author.isFollowing();
    author.setFollowing(isFollowing);
    updateFollowState(isFollowing);
    sendFollowMessage(following);


  }


  private void openAuthorDetail() {
    // Reads the author from the session's current route rather than from the author field, so this
    // works even before loadData has run.
    Tour tour = getSession().getCurrentRoute();
    UserProfile2 author = tour.getAuthor();
    if (author == null) {
      return;
    }

    Intent intent = new Intent(getActivity(), AuthorDetailActivity.class);
    // The id is sent as a String extra under "author_id".
    intent.putExtra("author_id", String.valueOf(author.getId()));
    authorDetailLauncher.launch(intent);
  }


  public static RouteDetailFragment2 newInstance() {
    RouteDetailFragment2 fragment = new RouteDetailFragment2();
    return fragment;
  }


  /**
   * Finds the character under the finger and dispatches to a ClickableSpan there. Padding is
   * subtracted and scroll added, so the coordinates match the text layout. ACTION_DOWN on a span
   * is consumed so that the matching ACTION_UP reaches this listener, and only ACTION_UP runs
   * onClick. Touches outside a span return false, so normal handling continues.
   */
  public class LinkTouchListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      TextView widget = (TextView) v;
      Object text = widget.getText();
      if (text instanceof Spanned) {
        Spanned buffer = (Spanned) text;
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP
            || action == MotionEvent.ACTION_DOWN) {
          int x = (int) event.getX();
          int y = (int) event.getY();
          x -= widget.getTotalPaddingLeft();
          y -= widget.getTotalPaddingTop();
          x += widget.getScrollX();
          y += widget.getScrollY();

          Layout layout = widget.getLayout();
          // Layout is read without a null check, so this relies on the view having been laid out
          // before it is touched.
          int line = layout.getLineForVertical(y);
          int off = layout.getOffsetForHorizontal(line, x);
          ClickableSpan[] link =
              buffer.getSpans(off, off, ClickableSpan.class);
          if (link.length != 0) {
            if (action == MotionEvent.ACTION_UP) {
              link[0].onClick(widget);
            }
            return true;
          }
        }
      }
      return false;
    }
  }

  private void showInfoDialog() {
    // requireContext would throw once the fragment is detached, so a click that arrives late is
    // ignored.
    if (!isAdded()) {
      return;
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
    View view = getLayoutInflater().inflate(R.layout.dialog_run_info, null);
    builder.setView(view);

    AppCompatTextView okButton = view.findViewById(R.id.btn_ok);
    View cancelButton = view.findViewById(R.id.btn_cancel);
    // Only the OK button is used in this dialog.
    cancelButton.setVisibility(View.GONE);
    final AlertDialog dialog = builder.create();
    dialog.setCancelable(true);
    // Makes the window background transparent, so only the layout's own background shows around
    // the dialog.
    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    dialog
        .show();

    okButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });


  }

  /**
   * Clears the underline on whatever text it covers; loadData attaches it to Markdown links.
   */
  class NoUnderlineSpan extends CharacterStyle implements UpdateAppearance {

    @Override
    public void updateDrawState(TextPaint tp) {
      tp.setUnderlineText(false);
    }


  }

  @Override
  public void loadData() {
    Timber.tag(TAG).i("%s", "[invalidate]:");
    if (getActivity() == null) {
      return;
    }

    // The tour comes from the application's state and may be null; the description and landmarks
    // are rendered only when a description exists.
    Tour tour = ((SolleDorApp) getActivity().getApplicationContext()).getAppState()
        .getCurrentRoute();
    if (tour != null && tour.getDescription() != null) {


      // A new Markwon is built on every call. It enables link clicks, renders inline HTML and
      // recolours links.
      Markwon markwon = Markwon
          .builder(context)
          .usePlugin(MovementMethodPlugin.link())
          .usePlugin(HtmlPlugin.create())
          .usePlugin(
              new AbstractMarkwonPlugin() {
                private Object createSpan(MarkwonConfiguration configuration,
                    RenderProps props) {


                  return new NoUnderlineSpan();
                }

                @Override
                public void configureSpansFactory(
                    @NonNull MarkwonSpansFactory.Builder builder) {

                  // appendFactory keeps the default link span and adds NoUnderlineSpan, so links
                  // stay clickable but are drawn without an underline.
                  builder.appendFactory(Link.class, this::createSpan);
                }

                @Override
                public void configureTheme(@NonNull MarkwonTheme.Builder builder) {
                  builder.linkColor(ContextCompat.getColor(getContext(), R.color.link_color));
                }
              }
          )
          .build();

      // Newlines become <br> so that the HTML plugin keeps the author's line breaks, which
      // Markdown would otherwise merge into one paragraph.
      final String descriptionHtml = tour.getDescription().replace("\n", "<br>");
      markwon.setMarkdown(descriptionText, descriptionHtml);

      if (!TextUtils.isEmpty(tour.getLandmarks())) {
        // Comma-separated landmarks are shown one per line; "Bridge, Tower" becomes
        // "Bridge<br>Tower".
        String landmarks = tour.getLandmarks().replace(", ", "<br>");
        String landmarksResult = landmarks;
        markwon.setMarkdown(landmarksText, landmarksResult);
        landmarksContainer.setVisibility(View.VISIBLE);
      } else {
        landmarksContainer.setVisibility(View.GONE);
      }
    }

    // Link taps in the description go through LinkTouchListener, the same as the landmarks set up
    // in onCreateView.
    descriptionText.setOnTouchListener(new LinkTouchListener());

    try {

      UserProfile2 authorModel = tour.getAuthor();
      this.author = authorModel;
      String authorImageUrl = authorModel.getAvatarUrl();
      Timber.tag(TAG).d("%s author image url : %s", "[invalidate]:", authorImageUrl);

      // An invalid avatar URL is only logged, and the avatar view keeps whatever it was showing.
      if (!URLUtil.isValidUrl(authorImageUrl)) {
        Timber.tag(TAG).e("[openUrl]: invalid url");
      } else {
        ImageLoader.getInstance()
            .displayImage(authorImageUrl, authorAvatar, imageOptions, imageLoadingListener);
      }

      authorNameText.setText(String.format(getString(R.string.audio_tour_by), authorModel.getFullName()));

      String authorBio = authorModel.getBio();
      // The bio is parsed as HTML. setTruncatedText then saves this Spanned as the view's tag, and
      // that tag is the text restored on expand.
      bioText.setText(Html.fromHtml(authorBio));
      if (authorBio.length() > 0) {
        // The first display is cut to two lines with the "show less" label; an empty bio is shown
        // as it is.
        setTruncatedText(bioText, 2, getString(R.string.show_less), true);
      }

      updateFollowState(this.author.isFollowing());
    } catch (Exception e) {
      e.printStackTrace();
    }
    try {
      RequestManager requestManager = Glide.with(routeImage);
      requestManager.load(tour.getImageUrl()).into(routeImage);
      titleText.setText(tour.getTitle());
      playlistSongsText.setText(tour.getPlaylistSongs());

      if (TextUtils.isEmpty(tour.getPlaylistUrl())) {
        playlistContainer.setVisibility(View.GONE);
      } else {
        playlistContainer.setVisibility(View.VISIBLE);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (tour == null) {
      return;
    }

    // A tour flagged as having no route shows the placeholder in place of the route content and
    // hides the indoor icon.
    if(tour.isNoRoute()) {
      noRouteView.setVisibility(View.VISIBLE);
      routeContent.setVisibility(View.GONE);
      indoorIcon.setVisibility(View.GONE);
    } else {
      noRouteView.setVisibility(View.GONE);
      routeContent.setVisibility(View.VISIBLE);
    }



    // The indoor icon needs both flags, which repeats the hiding done in the no-route branch.
    indoorIcon.setVisibility(tour.isIndoor() && !tour.isNoRoute() ? View.VISIBLE : View.GONE);


  }

  @Override
  public void bindData(Object data) {

    // A message whose requestMessage is 118 or 164, the codes sendFollowMessage uses, resets the
    // follow state to the value saved before the last click. Other messages are ignored.
    if (data instanceof Message2) {
      Message2 msg = (Message2) data;
      int streamType = msg.requestMessage;
      switch (streamType) {

        case 118:
          refreshFollowState();
          break;
        case 164:
          refreshFollowState();
          break;
        default:
          break;

      }
    }

  }

  /**
   * Needs a non-null author, so it should only run after onFollowClick has set the state.
   */
  public void refreshFollowState() {
    author.setFollowing(following);
    updateFollowState(following);

  }


  /**
   * The follow argument is the state before the click. If it is true, code 164 is sent. If it is
   * false, code 118 is sent and the follow is also tracked. Both messages carry the author id
   * under "author_id" and go to the presenter created in onAttach.
   */
  private void sendFollowMessage(Boolean follow) {

    final String authorId = getSession().getCurrentRoute().getAuthor().getId();
    if (authorId == null) {
      return;
    }

    Bundle extra = new Bundle();
    if (follow) {
      extra.putString("author_id", authorId);
      Message2 message = new Message2();
      message.code = 164;
      message.data = extra;
      presenter.handleMessage(message);
    } else {
      extra.putString("author_id", authorId);
      Message2 message = new Message2();
      message.code = 118;
      message.data = extra;
      presenter.handleMessage(message);
      Analytics.INSTANCE.trackPublisherFollow("Tour Detail Screen",getSession().getCurrentRoute().getAuthor().getFullName());
      ((AppBaseActivity) getActivity()).E(true,"Follow");
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The presenter is created here, so sendFollowMessage only works after the fragment is
    // attached.
    presenter = new AuthorHandler2(this, getSession());
    if (listener != null) {
      listener.onFragmentAttached(this);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Inflate the layout for this fragment
    View mainView = inflater.inflate(R.layout.fragment_route_detail, container, false);

    // These fields stay null until onCreateView runs, and loadData and setTruncatedText depend on
    // them.
    descriptionText = (TextView) mainView.findViewById(
        R.id.description_text);

    authorNameText = (TextView) mainView
        .findViewById(R.id.author_name_text);

    bioText = (TextView) mainView.findViewById(R.id.bio_text);

    authorAvatar = (ImageView) mainView
        .findViewById(R.id.author_image);

    landmarksText = (TextView) mainView
        .findViewById(R.id.landmark_list);

    routeContent = mainView.findViewById(R.id.route_content);
    noRouteView = mainView.findViewById(R.id.no_route_view);
    indoorIcon = (ImageView) mainView.findViewById(R.id.icon_indoor);
    landmarksContainer = mainView.findViewById(R.id.layout_landmark_container);
    infoButton = mainView.findViewById(R.id.btn_info);
    infoButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        showInfoDialog();
      }
    });

    routeImage = mainView.findViewById(R.id.route_image);
    titleText = mainView.findViewById(R.id.route_title);
    playlistSongsText = mainView.findViewById(R.id.playlist_songs);





    View startButton = mainView.findViewById(R.id.btn_start);
    landmarksText.setOnTouchListener(new LinkTouchListener());


    // A click on the route content is only posted on the shared event bus; the subscriber decides
    // what it does.
    routeContent.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        ApiClient.eventBus.post(new RouteContentClickEvent());
      }
    });

    startButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        ((AppBaseActivity) getActivity()).x();
      }
    });

    authorContainer = mainView.findViewById(R.id.layout_author_container);
    authorContainer.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        openAuthorDetail();
      }
    });

    followIcon = (ImageView) mainView.findViewById(R.id.icon_follow);
    followLabel = (TextView) mainView.findViewById(R.id.label_follow);
    playlistContainer = mainView.findViewById(R.id.playlist_container);
    followButton = mainView.findViewById(R.id.btn_follow);
    followButton.setOnClickListener(v -> onFollowClick(v));

    return mainView;
  }

  /*
   * Appends linkText to the text of desctxt once it has been laid out and makes it clickable.
   * maxLine == 0: the first line is cut to make room for linkText.
   * maxLine > 0 and the text has at least maxLine lines: the text is cut at the end of line maxLine.
   * otherwise: linkText is appended after the whole text.
   * The result is parsed as html again before the link span is set.
   * */


  public void setTruncatedText(final TextView desctxt, final int maxLine, final String linkText, final boolean needMoreText) {

    // The tag is set only once, so it keeps the original full text through every later truncate
    // and expand cycle.
    if (null == desctxt.getTag()) {
      desctxt.setTag(desctxt.getText());
    }


    ViewTreeObserver vto = desctxt.getViewTreeObserver();

    vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        if (desctxt.getLayout() == null) return; // not laid out yet (e.g. inside a hidden route_content)
        // Removed straight away because the setText calls below trigger new layouts; a listener
        // left in place would truncate the text again on each pass.
        desctxt.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        if (maxLine == 0) {
          int line_end_offset = desctxt.getLayout().getLineEnd(0);
          // With "show less" (9 characters), a first line ending at offset 40 keeps characters 0
          // to 27 and then appends the label. The extra 3 leave room on the line.
          String add_linkText = desctxt.getText().subSequence(0, line_end_offset - linkText.length() - 3) + linkText;
          desctxt.setText(add_linkText);
          desctxt.setMovementMethod(LinkMovementMethod.getInstance());
          // The text is parsed as HTML again, so markup left in the plain string is rendered
          // before buildExpandableText looks for the label's last occurrence. LinkMovementMethod
          // makes that span respond to taps.
          desctxt.setText(
              buildExpandableText(Html.fromHtml(desctxt.getText().toString()), desctxt, line_end_offset, linkText, needMoreText), TextView.BufferType.SPANNABLE);
        } else if (maxLine > 0 && desctxt.getLineCount() >= maxLine) {
          int line_end_offset = desctxt.getLayout().getLineEnd(maxLine - 1);
          String add_linkText = desctxt.getText().subSequence(0, Math.max(0, line_end_offset - linkText.length() * 2)) + linkText;
          desctxt.setText(add_linkText);
          desctxt.setMovementMethod(LinkMovementMethod.getInstance());
          desctxt.setText(
              buildExpandableText(Html.fromHtml(desctxt.getText().toString()), desctxt, line_end_offset, linkText, needMoreText),
              TextView.BufferType.SPANNABLE);
        } else {
          // This branch covers maxLine -1 and texts shorter than maxLine: the whole text is kept
          // and the label follows after a space.
          int line_end_offset = desctxt.getLayout().getLineEnd(desctxt.getLayout().getLineCount() - 1);
          String add_linkText = desctxt.getText().subSequence(0, line_end_offset) + " " + linkText;
          desctxt.setText(add_linkText);
          desctxt.setMovementMethod(LinkMovementMethod.getInstance());
          desctxt.setText(
              buildExpandableText(Html.fromHtml(desctxt.getText().toString()), desctxt, line_end_offset, linkText, needMoreText),
              TextView.BufferType.SPANNABLE);
        }

      }
    });


  }

  @Override
  public void onDetach() {
    super.onDetach();
    if (listener != null) {
      listener.onFragmentDetached(this);
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    if (listener != null) {
      listener.onFragmentViewCreated(this);
    }
  }
}
