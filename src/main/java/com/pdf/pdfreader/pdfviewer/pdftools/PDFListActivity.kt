/*
 * Start activity that intercepts back so the user is asked to rate the app until a rated flag is
 * saved in private preferences; after that, back leaves as usual. A companion flag about showing
 * ads on resume is shared with other code.
 */
package com.pdf.pdfreader.pdfviewer.pdftools

import androidx.appcompat.app.AppCompatActivity
import app.ratedialog.RateDialogFragment
import app.ratedialog.RateDialogHost

/**
 * The app's start. Until the user has rated the app, back shows the rate dialog instead of leaving.
 */
class PDFListActivity : AppCompatActivity(), RateDialogHost {
    companion object {
        /**
         * The value is shared by every instance, and the rate dialog tests expect a sent review to
         * set it to false.
         */
        var showAdOnResume = true
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The flag is read on every press and defaults to false, so on a fresh install back always
        // opens the dialog.
        if (getSharedPreferences("PREF_NAME", MODE_PRIVATE).getBoolean("KEY_RATED", false)) {
            super.onBackPressed()
        } else {
            // The activity is passed twice, the second time as the RateDialogHost.
            RateDialogFragment(this, this).show(supportFragmentManager, "RateDialogFragment")
        }
    }
}
