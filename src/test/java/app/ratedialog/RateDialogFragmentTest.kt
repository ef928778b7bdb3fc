/*
 * Robolectric tests that drive the rate dialog through the activity's back button and check what
 * the user sees and what the dialog starts. Each test opens the dialog, taps views by ID and then
 * runs the main looper, so that fragment transactions and click effects have finished before it
 * asserts. Star art is compared by the drawable resource each background was made from, and row
 * visibility is checked as a list of four flags. Preferences and the two ad-on-resume flags are
 * set beforehand, so each assertion proves that the dialog changed them.
 */
package app.ratedialog

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.amazic.ads.util.AppOpenManager
import com.pdf.pdfreader.pdfviewer.pdftools.PDFListActivity
import com.pdf.pdfreader.pdfviewer.pdftools.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class RateDialogFragmentTest {
    /**
     * setup() takes the activity through create, start and resume, so it can handle back at once.
     */
    private fun startApp() = Robolectric.buildActivity(PDFListActivity::class.java).setup().get()
    /**
     * This is a var because the closing test needs a fresh activity each round once the previous
     * one is finishing.
     */
    private var activity = startApp()
    private val prefs = activity.getSharedPreferences("PREF_NAME", Context.MODE_PRIVATE)
    /**
     * The stars are listed in order, so star n is at index n - 1.
     */
    private val stars = listOf(R.id.imRate01, R.id.imRate02, R.id.imRate03, R.id.imRate04, R.id.imRate05)
    /**
     * The first row is the store layout and the other three are the review layout, so the two
     * layouts show as [true, false, false, false] and [false, true, true, true].
     */
    private val rows = listOf(R.id.lnRate, R.id.lnReview, R.id.textView45, R.id.edTextRate)

    /**
     * Runs the tasks posted to the main looper, such as pending fragment transactions, so that
     * show and dismiss have taken effect.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun pressBack() {
        activity.onBackPressed()
        idle()
    }

    private fun openDialog(): RateDialogFragment {
        pressBack()
        // single() fails if the dialog was not added or if more than one fragment is present.
        return activity.supportFragmentManager.fragments.single() as RateDialogFragment
    }

    private fun dialogClosed() = activity.supportFragmentManager.fragments.isEmpty()

    private fun RateDialogFragment.tap(id: Int) = findViewCached(id)!!.performClick().also { idle() }

    private fun RateDialogFragment.field() = findViewCached(R.id.edTextRate) as EditText

    /**
     * createdFromResId is Robolectric's record of the resource a drawable was loaded from.
     */
    private fun RateDialogFragment.starDrawables() =
        stars.map { shadowOf(findViewCached(it)!!.background).createdFromResId }

    private fun RateDialogFragment.rowsShown() = rows.map { findViewCached(it)!!.visibility == View.VISIBLE }

    /**
     * For a count of 3 this gives ic_rate three times, ic_rate_un_check once and then
     * ic_rate_un_check_05, because the fifth star has its own pair of drawables.
     */
    private fun starsFilledTo(count: Int) =
        List(4) { if (it < count) R.drawable.ic_rate else R.drawable.ic_rate_un_check } +
            (if (count == 5) R.drawable.ic_rate_05 else R.drawable.ic_rate_un_check_05)

    @Test
    fun backOpensTheRateDialogUntilRated() {
        val fragment = openDialog()
        val dialog = fragment.dialog!!
        // Back on the dialog must not cancel it, and the dialog must still be in its first state:
        // no stars filled, only the store row shown and the store button disabled.
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)
        assertEquals(starsFilledTo(0), fragment.starDrawables())
        assertEquals(listOf(true, false, false, false), fragment.rowsShown())
        assertFalse(fragment.findViewCached(R.id.imageButton2)!!.isEnabled)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backFinishesOnceRated() {
        // commit() writes synchronously, so the flag is stored before back reads it.
        prefs.edit().putBoolean("KEY_RATED", true).commit()
        pressBack()
        assertTrue(activity.isFinishing)
        assertTrue(dialogClosed())
    }

    @Test
    fun lowRatingShowsTheReviewField() {
        val fragment = openDialog()
        // The stars are tapped one after another on the same dialog, so each tap must redraw the
        // stars from the previous state.
        for (star in 1..3) {
            fragment.tap(stars[star - 1])
            assertEquals(star, fragment.rating)
            assertEquals(starsFilledTo(star), fragment.starDrawables())
            assertEquals(listOf(false, true, true, true), fragment.rowsShown())
        }
    }

    @Test
    fun highRatingShowsTheStoreButton() {
        val fragment = openDialog()
        // A low rating first switches the dialog to the review rows, so the high ratings must
        // switch it back.
        fragment.tap(R.id.imRate02)
        for (star in 4..5) {
            fragment.tap(stars[star - 1])
            assertEquals(starsFilledTo(star), fragment.starDrawables())
            assertEquals(listOf(true, false, false, false), fragment.rowsShown())
            val storeButton = fragment.findViewCached(R.id.imageButton2)!!
            assertTrue(storeButton.isClickable && storeButton.isEnabled)
        }
    }

    @Test
    fun reviewIsSentByEmail() {
        // Both flags start as true, so the final assertion shows that sending the review turned
        // them off.
        AppOpenManager.getInstance().isAppResumeEnabled = true
        PDFListActivity.showAdOnResume = true
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for an intent
        // that nothing resolves, so the second round simulates a device with no mail app, where
        // the dialog must still record the rating and close.
        for (noApp in listOf(false, true)) {
            // The flags are cleared because the previous round saved the rated flag.
            prefs.edit().clear().commit()
            shadowOf(activity.application).checkActivities(noApp)
            val fragment = openDialog()
            fragment.tap(R.id.imRate02)
            val field = fragment.field()
            // &, % and # must be percent-encoded in a mailto URI, so the split on raw '&' gives
            // exactly two fields only if they were escaped.
            field.setText("slow & 50% #1")
            // The field gets focus so the test can check that the review clears it.
            field.requestFocus()
            fragment.tap(R.id.imReview)
            assertTrue(prefs.getBoolean("KEY_RATED", false))
            assertTrue(dialogClosed())
            assertEquals("", field.text.toString())
            assertFalse(field.isFocused)
            assertFalse(AppOpenManager.getInstance().isAppResumeEnabled || PDFListActivity.showAdOnResume)
        }
        // Only the first round started an activity, because the second threw, so the chooser
        // popped here comes from the first round and the final null check confirms that nothing
        // else was started.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals("Send Email", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, email.action)
        // encodedSchemeSpecificPart keeps the escapes; substringAfter drops the address and the
        // split separates the query fields.
        val fields = email.data!!.encodedSchemeSpecificPart.substringAfter('?').split('&')
        assertEquals(listOf("subject=[PDF Reader]", "body=Rate : 2\nContent: slow & 50% #1"), fields.map(Uri::decode))
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun storeButtonOpensTheListing() {
        val listing = "details?id=com.pdf.pdfreader.pdfviewer.pdftools"
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/$listing"))
        val browser = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        // Only the web URL resolves, so with activity checks on, the market intent throws and the
        // dialog must fall back to the browser link.
        shadowOf(activity.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply { activityInfo = browser })
        for ((noApp, opened) in listOf(false to "market://$listing", true to web.dataString)) {
            prefs.edit().clear().commit()
            shadowOf(activity.application).checkActivities(noApp)
            val fragment = openDialog()
            fragment.tap(R.id.imRate05)
            fragment.tap(R.id.imageButton2)
            assertTrue(prefs.getBoolean("KEY_RATED", false))
            assertTrue(dialogClosed())
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(opened, started.dataString)
        }
    }

    @Test
    fun closingDismissesAndFinishesUnlessKept() {
        val kept = openDialog()
        // With keepActivity set, closing only dismisses the dialog and leaves the activity
        // running.
        kept.keepActivity = true
        kept.tap(R.id.imCancel)
        assertTrue(dialogClosed())
        assertFalse(activity.isFinishing)
        for (close in listOf(R.id.imageButton, R.id.imCancel)) {
            activity = startApp()
            val fragment = openDialog()
            val field = fragment.field()
            field.setText("slow")
            fragment.tap(close)
            // Closing also clears any text typed in the review field.
            assertEquals("", field.text.toString())
            assertTrue(dialogClosed())
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun withoutListenerAndWhenShownAgain() {
        AppOpenManager.getInstance().isAppResumeEnabled = true
        PDFListActivity.showAdOnResume = true
        // With no listener, a review tap must leave both ad flags set and closing must not finish
        // the activity.
        val fragment = RateDialogFragment(activity, null)
        fragment.show(activity.supportFragmentManager, null)
        idle()
        fragment.tap(R.id.imReview)
        assertTrue(AppOpenManager.getInstance().isAppResumeEnabled && PDFListActivity.showAdOnResume)
        // The same fragment instance is shown a second time, which rebuilds its view.
        fragment.show(activity.supportFragmentManager, null)
        idle()
        // The view is looked up through the new layout rather than findViewCached, so the rating
        // can only change if the rebuilt view had its click listener wired.
        fragment.requireView().findViewById<View>(R.id.imRate01)!!.performClick()
        assertEquals(1, fragment.rating)
        assertEquals(starsFilledTo(1), fragment.starDrawables())
        fragment.tap(R.id.imageButton)
        assertTrue(dialogClosed())
        assertFalse(activity.isFinishing)
    }
}
