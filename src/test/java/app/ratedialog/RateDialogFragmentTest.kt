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

    private fun pressBack() {
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun RateDialogFragment.drawable(id: Int) =
        shadowOf(findViewCached(id)!!.background).createdFromResId

    private fun RateDialogFragment.shown(id: Int) = findViewCached(id)!!.visibility == View.VISIBLE

    @Test
    fun backOpensTheRateDialogUntilRated() {
        pressBack()
        val fragment = activity.supportFragmentManager.fragments.single() as RateDialogFragment
        val dialog = fragment.dialog!!
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)
        assertEquals(
            listOf(R.drawable.ic_rate_un_check, R.drawable.ic_rate_un_check, R.drawable.ic_rate_un_check,
                R.drawable.ic_rate_un_check, R.drawable.ic_rate_un_check_05),
            listOf(R.id.imRate01, R.id.imRate02, R.id.imRate03, R.id.imRate04, R.id.imRate05)
                .map { fragment.drawable(it) })
        assertTrue(fragment.shown(R.id.lnRate))
        assertFalse(fragment.findViewCached(R.id.imageButton2)!!.isEnabled)
        assertFalse(fragment.shown(R.id.lnReview) || fragment.shown(R.id.textView45) ||
            fragment.shown(R.id.edTextRate))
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
}
