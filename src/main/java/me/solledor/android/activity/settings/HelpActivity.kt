/*
 * Hosts the help screen: it inflates its layout binding, wires the toolbar's close action to
 * finish the activity, and on creation puts a help-tabs fragment into the container view.
 */
package me.solledor.android.activity.settings

import R.CityListBinding
import android.os.Bundle
import app.settings.HelpTabsFragment
import callbacks.OnCloseListener
import events2.replaceFragment
import me.solledor.android.R
import me.solledor.android.activity.BaseActivity

class HelpActivity : BaseActivity<CityListBinding>() {
    /**
     * The null-safe calls leave the toolbar unwired when no binding is available.
     */
    public override fun onBindingCreated() {
        getBinding()?.toolbar?.setCloseListener(object : OnCloseListener {
            override fun onClose() {
                finish()
            }
        })
    }

    override fun createBinding(): CityListBinding {
        return CityListBinding.inflate(layoutInflater)
    }

    override fun onError() {}

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        replaceFragment(R.id.container, supportFragmentManager, HelpTabsFragment(), false)
    }
}
