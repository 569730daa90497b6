/*
 * Collects the user's name, avatar and anonymity choice during the end-of-tour flow and forwards
 * each change to the host EndOfTourActivity rather than saving anything itself. The name fields
 * and avatar start from AppPrefs, and every edit is pushed to the activity through its setters.
 * Picking an avatar shows a picker dialog, launches the returned intent through the registered
 * result launcher, and handles the result in onImagePicked. Submitting checks login state, the
 * first name and connectivity in that order before asking the activity to submit. A CountryList
 * event from the shared event bus locks the whole form.
 */
package app.tour.fragment

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.FrameLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import app.broadcast.ApiClient
import app.util.AppPrefs
import app.util.SolleDorUtils
import com.bumptech.glide.Glide
import com.github.drjacky.imagepicker.ImagePicker
import com.github.drjacky.imagepicker.constant.ImageProvider
import com.google.android.material.textfield.TextInputEditText
import me.solledor.android.R
import me.solledor.android.activity.EndOfTourActivity
import me.solledor.android.fragment.BaseFragment
import me.solledor.android.model.event.CountryList
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber

class NameAvatarFragment : BaseFragment() {

    companion object Factory {
        /**
         * Prefixed tag for Timber logs from this fragment.
         */
        private val TAG = "SolleDor.${NameAvatarFragment::class.java.simpleName}"

        fun newInstance() = NameAvatarFragment()
    }

    private lateinit var avatarView: AppCompatImageView
    private lateinit var firstNameInput: TextInputEditText
    private lateinit var anonymousSwitch: SwitchCompat
    private lateinit var lastNameInput: TextInputEditText
    private lateinit var submitButton: AppCompatTextView
    private lateinit var skipButton: AppCompatTextView
    /**
     * Stays empty until an image is picked; then holds the picked Uri's path, which is also passed
     * to the activity.
     */
    private var avatarPath = ""
    /**
     * Mirrors the anonymous switch. It starts false, and the switch's starting state is never
     * read, so it only changes when the user toggles the switch.
     */
    private var anonymous = false
    /**
     * Set in onAttach. Every call through it is null-safe, so actions made while it is null do
     * nothing.
     */
    private var tourActivity: EndOfTourActivity? = null
    /**
     * Registered as a field initializer because AndroidX requires registration before the fragment
     * is started. Picker results arrive in onImagePicked.
     */
    private val pickImageLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), this::onImagePicked)
    private val nameWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        // Reads both fields rather than just s, so an edit to either one sends the activity the
        // current first and last name together.
        override fun afterTextChanged(s: Editable) {
            tourActivity?.setUserName(firstNameInput.text.toString(), lastNameInput.text.toString())
        }
    }

    /**
     * Re-read from AppPrefs on each access, so it reflects the name that is stored at that moment.
     */
    private val hasNoStoredName get() = TextUtils.isEmpty(AppPrefs.getUserFirstName())

    private fun launchImagePicker() {
        // The picker needs the host activity. If the fragment is detached, nothing is shown.
        tourActivity?.let {
            ImagePicker.with(it)
                .crop()
                .cropOval()
                .maxResultSize(512, 512, true)
                .provider(ImageProvider.BOTH)
                .createIntentFromDialog { pickImageLauncher.launch(it) }
        }
    }

    private fun onSkipClicked(view: View) {
        tourActivity?.showStep(4)
    }

    private fun onAnonymousChanged(
        anonymousIcon: AppCompatTextView,
        anonymousPerson: AppCompatTextView,
        anonymousPassword: AppCompatTextView,
        anonymousWatching: AppCompatTextView,
        anonymousContainer: View,
        anonymousTitle: AppCompatTextView,
        buttonView: CompoundButton,
        isChecked: Boolean
    ) {
        // Updated before the activity is told, so onAvatarClicked and onSubmitClicked see the new
        // state immediately.
        anonymous = isChecked
        tourActivity?.apply {
            setAnonymous(isChecked)
            // When a name is already stored, the fields keep whatever enabled state they have, and
            // anonymity does not change them.
            val noStoredName = hasNoStoredName

            // Name fields are only editable while no name has been saved yet
            if (noStoredName) {
                with(firstNameInput) {
                    isEnabled = !isChecked
                }
                with(lastNameInput) {
                    isEnabled = !isChecked
                }
            }

            if (isChecked) {
                // Dimming only signals the locked avatar. onAvatarClicked is what actually ignores
                // taps while anonymous.
                avatarFrame.alpha = 0.5f
                anonymousIcon.alpha = 0.5f
                anonymousPerson.alpha = 0.5f
                anonymousPassword.alpha = 0.5f
                anonymousWatching.alpha = 0.5f
                anonymousContainer.setBackgroundResource(R.drawable.rounded_frame_btn_disabled)
                anonymousTitle.setTextColor(ContextCompat.getColor(this, R.color.red90))
            } else {
                anonymousContainer.setBackgroundResource(R.drawable.rounded_frame_end_of_tour)
                anonymousTitle.setTextColor(ContextCompat.getColor(this, R.color.white))
                avatarFrame.alpha = 1.0f
                anonymousIcon.alpha = 1.0f
                anonymousPerson.alpha = 1.0f
                anonymousPassword.alpha = 1.0f
                anonymousWatching.alpha = 1.0f
            }
        }
    }

    private fun onAvatarClicked(view: View) {
        // Anonymous users cannot change the avatar.
        if (anonymous) {
            return
        }
        // Any exception from building or launching the picker is printed, and the user sees no
        // picker.
        try {
            launchImagePicker()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun onSubmitClicked(view: View) {
        // Logged-out users skip the remaining checks and go straight to step 4 without submitting.
        if (!session.isLoggedIn) {
            tourActivity?.showStep(4)
            return
        }

        // The first name is only required when not anonymous. For example, an anonymous user with
        // an empty first name passes this check.
        if (!anonymous && firstNameInput.text?.length == 0) {
            SolleDorUtils.showAlertDialog(
                tourActivity,
                null,
                null,
                getString(R.string.str_invalid_species_title),
                getString(R.string.str_ok),
                null,
                null,
                10005
            )
            return
        }

        if (!SolleDorUtils.isOnline(tourActivity)) {
            SolleDorUtils.showAlertDialog(
                tourActivity,
                null,
                null,
                getString(R.string.str_no_internet),
                getString(R.string.str_ok),
                null,
                null,
                10005
            )
            return
        }
        // Reached only when the user is logged in, the name rule is met and the device is online.
        tourActivity?.submitComment()
    }

    private fun onImagePicked(result: ActivityResult) {
        // Cancelled or empty results leave the current avatar and avatarPath unchanged.
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            val fileUri = result.data!!.data!!
            avatarPath = fileUri.path.toString()
            // The preview is loaded from the path string, not from the Uri itself.
            Glide.with(this)
                .load(avatarPath)
                .centerCrop()
                .into(avatarView)

            tourActivity?.apply {
                // Tells the activity the avatar changed and where the new image is, for use when
                // the comment is submitted.
                setImageChanged(true)
                setImageUrl(avatarPath)
            }
        }
    }

    override fun loadData() {
        Timber.tag(TAG).i("%s", "[invalidate]:")
    }

    override fun bindData(data: Any) {
    }

    private lateinit var avatarFrame: FrameLayout

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The guard avoids registering twice if the fragment is attached again while still
        // registered.
        if (!ApiClient.eventBus.isRegistered(this)) {
            ApiClient.eventBus.register(this)
        }
        // The host must be an EndOfTourActivity, or this cast throws ClassCastException.
        tourActivity = context as EndOfTourActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.name_avatar_fragment_layout, container, false)
        avatarView = rootView.findViewById(R.id.avatar_view)
        avatarFrame = rootView.findViewById(R.id.avatar_frame)
        val anonymContainer = rootView.findViewById<View>(R.id.anonymous_container)
        val anonymTitle = rootView.findViewById<AppCompatTextView>(R.id.text_title_anonymous)
        val anonymousIcon = rootView.findViewById<AppCompatTextView>(R.id.text_anonymous_icon)
        val anonymousPerson = rootView.findViewById<AppCompatTextView>(R.id.text_anonymous_person)
        val anonymousPassword = rootView.findViewById<AppCompatTextView>(R.id.text_anonymous_password)
        val anonymousWatching = rootView.findViewById<AppCompatTextView>(R.id.text_anonymous_watching)
        anonymousSwitch = rootView.findViewById(R.id.anonymous_switch)
        firstNameInput = rootView.findViewById(R.id.first_name_input)
        lastNameInput = rootView.findViewById(R.id.last_name_input)
        submitButton = rootView.findViewById(R.id.submit_button)
        skipButton = rootView.findViewById(R.id.skip_button)

        skipButton.setOnClickListener(this::onSkipClicked)
        // Prefilled before the watcher is added, so loading stored names does not call
        // setUserName.
        firstNameInput.setText(AppPrefs.getUserFirstName())
        lastNameInput.setText(AppPrefs.getUserLastName())

        with(firstNameInput) {
            addTextChangedListener(nameWatcher)
        }
        with(lastNameInput) {
            addTextChangedListener(nameWatcher)
        }

        Glide.with(this)
            .load(AppPrefs.getUserAvatar())
            .centerCrop()
            .into(avatarView)
        with(anonymousSwitch) {
            // The view references are captured here because only the switch callback needs them
            // and they are not kept as fields.
            setOnCheckedChangeListener { buttonView, isChecked ->
                onAnonymousChanged(
                    anonymousIcon,
                    anonymousPerson,
                    anonymousPassword,
                    anonymousWatching,
                    anonymContainer,
                    anonymTitle,
                    buttonView,
                    isChecked
                )
            }
        }
        avatarFrame.setOnClickListener(this::onAvatarClicked)
        submitButton.setOnClickListener(this::onSubmitClicked)
        return rootView
    }

    override fun onDestroy() {
        ApiClient.eventBus.unregister(this)
        super.onDestroy()
    }

    @Subscribe
    fun onEvent(response: CountryList) {
        // Locks the form: the avatar and names are dimmed and disabled, the switch is frozen, and
        // submit is relabelled. The submit click handler itself is unchanged.
        avatarFrame.alpha = 0.5f
        firstNameInput.alpha = 0.5f
        lastNameInput.alpha = 0.5f
        firstNameInput.isEnabled = false
        lastNameInput.isEnabled = false
        submitButton.text = getString(R.string.str_exit)
        anonymousSwitch.isEnabled = false
    }
}
