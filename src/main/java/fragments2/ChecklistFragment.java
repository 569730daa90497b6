/*
 * Shows a header and a fixed six-item checklist with dividers. An EmailLinkHandler presenter is
 * created and registered in onAttach. Tapping the header sends request 131 only for logged-in
 * users, and the header background changes with login state. Responses arrive in bindData, which
 * shows the error message or the result message in an OK dialog.
 */
package fragments2;

import app.adapter.ItemListAdapter;

import app.handler.EmailLinkHandler;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import me.solledor.android.R;
import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.BaseResponse;
import me.solledor.android.model.ErrorResponse;
import me.solledor.android.model.ListItem;

import app.util.SolleDorUtils;

import timber.log.Timber;

public class ChecklistFragment extends BaseFragment{
    private static final String logTag = "AudioTours." + ChecklistFragment.class.getSimpleName();

    private View headerView;

    /**
     * Six entries in fixed order, each pairing an icon with a label string and a description
     * string. getString needs an attached fragment, so this is called from onCreateView.
     */
    private List<ListItem> buildItems() {
        List<ListItem> items = new ArrayList<>();
        items.add(new ListItem(R.drawable.ic_checklist1, getString(R.string.label_checklist1), getString(R.string.desc_checklist1)));
        items.add(new ListItem(R.drawable.ic_checklist2, getString(R.string.label_checklist2), getString(R.string.desc_checklist2)));
        items.add(new ListItem(R.drawable.ic_checklist3, getString(R.string.label_checklist3), getString(R.string.desc_checklist3)));
        items.add(new ListItem(R.drawable.ic_checklist4, getString(R.string.label_checklist4), getString(R.string.desc_checklist4)));
        items.add(new ListItem(R.drawable.ic_checklist5, getString(R.string.label_checklist5), getString(R.string.desc_checklist5)));
        items.add(new ListItem(R.drawable.ic_checklist6, getString(R.string.label_checklist6), getString(R.string.desc_checklist6)));

        return items;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_checklist, container, false);
        headerView = view.findViewById(R.id.header);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps from logged-out users do nothing.
                if (getSession().isLoggedIn()){
                    // Request 131 is sent with no bundle.
                    presenter.deliver(131, null);
                }
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.list);
        recyclerView.setAdapter(new ItemListAdapter(requireContext(), buildItems()));

        DividerItemDecoration divider = new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL);
        Drawable dividerDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.recycler_view_divider);
        divider.setDrawable(dividerDrawable);
        recyclerView.addItemDecoration(divider);

        setNeedsRefresh(true);
        return view;
    }

    @Override
    public void loadData() {

    }

    @Override
    public void bindData(Object entity) {
        // Errors are tested first, and their message is also logged before the dialog shows.
        if(entity instanceof ErrorResponse) {
            String errorMessage = ((ErrorResponse) entity).getErrorMessage();
            Timber.tag(logTag).e(errorMessage);
            SolleDorUtils.showAlertDialogThreeButtons(getContext(),
                    null,
                    errorMessage,
                    getString(R.string.label_ok),
                    null,
                    null);
        }else if(entity instanceof BaseResponse){
            BaseResponse baseResponse = (BaseResponse)entity;
            String message = baseResponse.getResultMessage();
            // A missing or empty result message falls back to the success message, so a response
            // with resultMessage "" shows its successMessage.
            if(message == null || message.length() == 0){
                message = baseResponse.getSuccessMessage();
            }

            SolleDorUtils.showAlertDialogThreeButtons(getActivity(),
                    null,
                    message,
                    getString(R.string.label_ok),
                    null,
                    null);
        }
    }

    @Override
    protected void onLoggedInState() {
        super.onLoggedInState();
        // Uses headerView, so it must run only after onCreateView has set it; the same holds for
        // onLoggedOutState.
        headerView.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.bg_guide_make_audio));
    }

    @Override
    protected void onLoggedOutState() {
        super.onLoggedOutState();
        headerView.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.bg_guide_sign_in));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered right after it is created, so the header listener and bindData have a live
        // presenter once the view exists.
        presenter = new EmailLinkHandler(this, getSession());
        presenter.onRegister();
    }
}
