package app.ratedialog

import android.content.Context
import android.os.Looper
import android.view.View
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

@RunWith(RobolectricTestRunner::class)
class RateDialogFragmentTest {
    private val activity = Robolectric.buildActivity(PDFListActivity::class.java).setup().get()
    private val stars = listOf(R.id.imRate01, R.id.imRate02, R.id.imRate03, R.id.imRate04, R.id.imRate05)
    private val rows = listOf(R.id.lnRate, R.id.lnReview, R.id.textView45, R.id.edTextRate)

    private fun pressBack() {
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun openDialog(): RateDialogFragment {
        pressBack()
        return activity.supportFragmentManager.fragments.single() as RateDialogFragment
    }

    private fun RateDialogFragment.tap(id: Int) = findViewCached(id)!!.performClick()

    private fun RateDialogFragment.starDrawables() =
        stars.map { shadowOf(findViewCached(it)!!.background).createdFromResId }

    private fun RateDialogFragment.rowsShown() = rows.map { findViewCached(it)!!.visibility == View.VISIBLE }

    private fun starsFilledTo(count: Int) =
        List(4) { if (it < count) R.drawable.ic_rate else R.drawable.ic_rate_un_check } +
            (if (count == 5) R.drawable.ic_rate_05 else R.drawable.ic_rate_un_check_05)

    @Test
    fun backOpensTheRateDialogUntilRated() {
        val fragment = openDialog()
        val dialog = fragment.dialog!!
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)
        assertEquals(starsFilledTo(0), fragment.starDrawables())
        assertEquals(listOf(true, false, false, false), fragment.rowsShown())
        assertFalse(fragment.findViewCached(R.id.imageButton2)!!.isEnabled)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backFinishesOnceRated() {
        activity.getSharedPreferences("PREF_NAME", Context.MODE_PRIVATE).edit()
            .putBoolean("KEY_RATED", true).commit()
        pressBack()
        assertTrue(activity.isFinishing)
        assertTrue(activity.supportFragmentManager.fragments.isEmpty())
    }

    @Test
    fun lowRatingShowsTheReviewField() {
        val fragment = openDialog()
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
        fragment.tap(R.id.imRate02)
        for (star in 4..5) {
            fragment.tap(stars[star - 1])
            assertEquals(starsFilledTo(star), fragment.starDrawables())
            assertEquals(listOf(true, false, false, false), fragment.rowsShown())
            val storeButton = fragment.findViewCached(R.id.imageButton2)!!
            assertTrue(storeButton.isClickable && storeButton.isEnabled)
        }
    }
}
