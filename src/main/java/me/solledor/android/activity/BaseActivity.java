package me.solledor.android.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

/**
 * A screen built on one view binding: createBinding makes it, it becomes the content view, then
 * onBindingCreated and onViewReady run. The loading dialog is the base's waiting overlay.
 */
public abstract class BaseActivity<VB extends ViewBinding> extends AppBaseActivity {
    private VB binding;

    protected abstract VB createBinding();

    public VB getBinding() {
        return binding;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = createBinding();
        setContentView(binding.getRoot());
        onBindingCreated();
        onViewReady();
    }

    /** The binding is the content view; fill in what does not depend on the views' listeners. */
    protected void onBindingCreated() {
    }

    /** Set up the views' listeners. */
    protected void onViewReady() {
    }

    public void showLoadingDialog() {
        setLoading(true);
    }

    public void dismissLoadingDialog() {
        setLoading(false);
    }
}
