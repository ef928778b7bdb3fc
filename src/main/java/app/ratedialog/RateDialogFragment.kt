/*
 * Shows a five-star rating dialog that the user cannot cancel, where tapping a star switches
 * between a review form and a store prompt. setupViews wires the click handlers, and each handler
 * finds its views through findViewCached. onDestroyView and clearViewCache empty that cache, so no
 * handler reaches views of a destroyed layout. Stars one to three set rating and show the feedback
 * field, while stars four and five show the store button. Sending feedback or opening the store
 * writes KEY_RATED to the PREF_NAME preferences of hostActivity, and the two close buttons may
 * also finish the listener activity unless keepActivity is set.
 */
package app.ratedialog

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import app.ViewUtils
import com.amazic.ads.util.AppOpenManager
import com.pdf.pdfreader.pdfviewer.pdftools.PDFListActivity
import com.pdf.pdfreader.pdfviewer.pdftools.R

class RateDialogFragment (val hostActivity: Activity,
    val listener: RateDialogHost?
) : DialogFragmentBase() {
    /**
     * Star count put into the feedback email; it stays 0 until one of the first three stars is
     * tapped, since only those handlers assign it.
     */
    var rating = 0
    /**
     * When false, closing through imageButton or imCancel also finishes the listener activity;
     * when true, that activity stays open.
     */
    var keepActivity = false
    /**
     * Views keyed by resource id and filled lazily by findViewCached; entries are only valid while
     * the current layout exists.
     */
    var viewCache: MutableMap<Int, View> = LinkedHashMap()

    // Looks up a view of the fragment's layout and caches it by id.
    fun findViewCached(id: Int): View? {
        // A cache hit skips findViewById. A miss returns null before the layout exists or for an
        // id not in it, and nulls are never stored, so later calls retry the lookup.
        return viewCache[id] ?: view?.findViewById<View>(id)?.also {
            viewCache[id] = it
        }
    }

    /**
     * Every handler casts its found view with as, so each id must exist in fragment_dialog_rate
     * with the matching widget type.
     */
    override fun setupViews() {
        (findViewCached(R.id.imageButton) as TextView).apply {
            ViewUtils.setOnClick(this) {
                (findViewCached(R.id.edTextRate) as EditText).setText("")
                dismiss()
                listener?.let {
                    // The listener must be a PDFListActivity; that activity is the one finished
                    // here, not hostActivity.
                    val activity: Activity = it as PDFListActivity
                    if (!keepActivity) {
                        activity.finish()
                    }
                }
            }
        }


        (findViewCached(R.id.imRate01) as ImageView).apply {
            ViewUtils.setOnClick(this) {
                // Stars fill cumulatively: tapping star N gives stars 1 to N ic_rate and leaves
                // the rest unchecked, and star 5 uses its own _05 drawables. Tapping star 1 here
                // leaves stars 2 to 5 unchecked.
                rating = 1
                findViewBackgroundResourceById(R.id.imRate01, R.drawable.ic_rate)
                findViewBackgroundResourceById(R.id.imRate02, R.drawable.ic_rate_un_check)
                findViewBackgroundResourceById(R.id.imRate03, R.drawable.ic_rate_un_check)
                findViewBackgroundResourceById(R.id.imRate04, R.drawable.ic_rate_un_check)
                findViewBackgroundResourceById(R.id.imRate05, R.drawable.ic_rate_un_check_05)

                // Low ratings hide the store section lnRate and show the review section with its
                // prompt and text field.
                ViewUtils.setVisible(findViewCached(R.id.lnRate) as LinearLayout, false)
                ViewUtils.setVisible(findViewCached(R.id.lnReview) as LinearLayout, true)

                val textView45 = findViewCached(R.id.textView45) as TextView
                ViewUtils.setVisible(textView45, true)
                val edTextRate = findViewCached(R.id.edTextRate) as EditText
                ViewUtils.setVisible(edTextRate, true)
            }
        }


        (findViewCached(R.id.imRate02) as ImageView).apply {
            ViewUtils.setOnClick(this) {
                rating = 2
                findViewBackgroundResourceById(R.id.imRate02, R.drawable.ic_rate)
                findViewBackgroundResourceById(R.id.imRate01, R.drawable.ic_rate)
                findViewBackgroundResourceById(R.id.imRate03, R.drawable.ic_rate_un_check)
                findViewBackgroundResourceById(R.id.imRate04, R.drawable.ic_rate_un_check)
                findViewBackgroundResourceById(R.id.imRate05, R.drawable.ic_rate_un_check_05)

                ViewUtils.setVisible(findViewCached(R.id.lnRate) as LinearLayout, false)
                ViewUtils.setVisible(findViewCached(R.id.lnReview) as LinearLayout, true)
                val textView45 = findViewCached(R.id.textView45) as TextView
                ViewUtils.setVisible(textView45, true)
                val edTextRate = findViewCached(R.id.edTextRate) as EditText
                ViewUtils.setVisible(edTextRate, true)
            }
        }


        (findViewCached(R.id.imRate03) as ImageView).apply {
            ViewUtils.setOnClick(this) {
                // For 3, stars 1 to 3 become ic_rate, star 4 becomes ic_rate_un_check and star 5
                // becomes ic_rate_un_check_05.
                rating = 3
                findViewBackgroundResourceById(R.id.imRate03, R.drawable.ic_rate)
                findViewBackgroundResourceById(R.id.imRate02, R.drawable.ic_rate)
                findViewBackgroundResourceById(R.id.imRate01, R.drawable.ic_rate)
                findViewBackgroundResourceById(R.id.imRate04, R.drawable.ic_rate_un_check)
                findViewBackgroundResourceById(R.id.imRate05, R.drawable.ic_rate_un_check_05)
                ViewUtils.setVisible(findViewCached(R.id.lnRate) as LinearLayout, false)
                ViewUtils.setVisible(findViewCached(R.id.lnReview) as LinearLayout, true)
                val textView45 = findViewCached(R.id.textView45) as TextView
                ViewUtils.setVisible(textView45, true)
                val edTextRate = findViewCached(R.id.edTextRate) as EditText
                ViewUtils.setVisible(edTextRate, true)
            }
        }


        (findViewCached(R.id.imRate04) as ImageView).apply {
            ViewUtils.setOnClick(this) {
                // High ratings do the reverse: the store section shows, and the review prompt and
                // field hide.
                ViewUtils.setVisible(findViewCached(R.id.lnRate) as LinearLayout, true)
                ViewUtils.setVisible(findViewCached(R.id.lnReview) as LinearLayout, false)
                val textView45 = findViewCached(R.id.textView45) as TextView
                ViewUtils.setVisible(textView45, false)
                val edTextRate = findViewCached(R.id.edTextRate) as EditText
                ViewUtils.setVisible(edTextRate, false)
                findViewBackgroundResourceById(R.id.imRate04, R.drawable.ic_rate)
                findViewBackgroundResourceById(R.id.imRate02, R.drawable.ic_rate)
                findViewBackgroundResourceById(R.id.imRate03, R.drawable.ic_rate)
                findViewBackgroundResourceById(R.id.imRate01, R.drawable.ic_rate)
                findViewBackgroundResourceById(R.id.imRate05, R.drawable.ic_rate_un_check_05)

                // Stars 4 and 5 are the handlers that make the store button clickable and enabled.
                val storeButton = findViewCached(R.id.imageButton2) as AppCompatButton
                storeButton.setClickable(true)
                storeButton.setEnabled(true)
            }
        }


        (findViewCached(R.id.imRate05) as ImageView).apply {
            ViewUtils.setOnClick(this) {
                ViewUtils.setVisible(findViewCached(R.id.lnRate) as LinearLayout, true)
                ViewUtils.setVisible(findViewCached(R.id.lnReview) as LinearLayout, false)
                val textView45 = findViewCached(R.id.textView45) as TextView
                ViewUtils.setVisible(textView45, false)
                val edTextRate = findViewCached(R.id.edTextRate) as EditText
                ViewUtils.setVisible(edTextRate, false)
                // Only star 5 gets the filled ic_rate_05; stars 1 to 4 all become ic_rate.
                findViewBackgroundResourceById(R.id.imRate05, R.drawable.ic_rate_05)
                findViewBackgroundResourceById(R.id.imRate02, R.drawable.ic_rate)
                findViewBackgroundResourceById(R.id.imRate03, R.drawable.ic_rate)
                findViewBackgroundResourceById(R.id.imRate04, R.drawable.ic_rate)
                findViewBackgroundResourceById(R.id.imRate01, R.drawable.ic_rate)
                val storeButton = findViewCached(R.id.imageButton2) as AppCompatButton
                storeButton.setClickable(true)
                storeButton.setEnabled(true)
            }
        }


        (findViewCached(R.id.imReview) as AppCompatButton).apply {
            ViewUtils.setOnClick(this) {
                listener?.let {
                    // Only when a listener is set, the app-open resume flag and
                    // PDFListActivity.showAdOnResume are turned off before the mail chooser opens;
                    // the store path leaves both unchanged.
                    AppOpenManager.getInstance().isAppResumeEnabled = false
                    PDFListActivity.showAdOnResume = false
                }
                val sendIntent = Intent(Intent.ACTION_SENDTO)
                // Only the body goes through Uri.encode. For rating 2 and the text ok, the decoded
                // body reads Rate : 2, then a line break, then Content: ok.
                val uriText = "mailto:support@mail.example?subject=[PDF Reader]&body=" + Uri.encode("Rate : " + rating +
                        "\nContent: " + (findViewCached(R.id.edTextRate) as EditText).text)

                val uri = Uri.parse(uriText)
                sendIntent.setData(uri)
                try {
                    val sharedPreferenceName = "PREF_NAME"
                    val sharedPreferences: SharedPreferences =
                        hostActivity.getSharedPreferences(sharedPreferenceName, Context.MODE_PRIVATE)
                    val editor = sharedPreferences.edit()
                    // KEY_RATED is written before startActivity, so it is saved even when no app
                    // handles the intent and the catch only dismisses.
                    editor.putBoolean("KEY_RATED", true).apply()
                    startActivity(Intent.createChooser(sendIntent, "Send Email"))
                    dismiss()
                } catch (e: ActivityNotFoundException) {
                    dismiss()
                }
                // Runs after dismiss on both the success path and the failure path.
                val edTextRate = findViewCached(R.id.edTextRate) as EditText
                edTextRate.setText("")
                edTextRate.clearFocus()
            }
        }


        (findViewCached(R.id.imCancel) as TextView).apply {
            // Same close path as imageButton: clear the text, dismiss, and finish the listener
            // activity unless keepActivity is set.
            ViewUtils.setOnClick(this) {
                (findViewCached(R.id.edTextRate) as EditText).setText("")
                dismiss()
                listener?.let {
                    val activity: Activity = it as PDFListActivity
                    if (!keepActivity) {
                        activity.finish()
                    }
                }
            }
        }

        (findViewCached(R.id.imageButton2) as AppCompatButton).apply {
            ViewUtils.setOnClick(this) {
                (findViewCached(R.id.edTextRate) as EditText).setText("")
                // Both store URIs below pass this package name as the id parameter.
                val appPackageName = requireContext().packageName
                val sharedPreferenceName = "PREF_NAME"
                val sharedPreferences: SharedPreferences =
                    hostActivity.getSharedPreferences(sharedPreferenceName, Context.MODE_PRIVATE)
                val editor = sharedPreferences.edit()
                editor.putBoolean("KEY_RATED", true).apply()


                dismiss()
                // Tries the market scheme first; if no app handles it, ActivityNotFoundException
                // sends the user to the https store page instead.
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=$appPackageName")
                        )
                    )
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                        )
                    )
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops views cached from the destroyed layout, so the next layout is looked up afresh.
        viewCache.clear()
    }

    /**
     * The cast requires an ImageView; it is called only for the five star views.
     */
    private fun findViewBackgroundResourceById(id: Int, resource: Int) {
        (findViewCached(id) as ImageView).setBackgroundResource(resource)
    }
    override fun onStart() {
        super.onStart()
        // Set in onStart, once the dialog exists; back presses and outside taps then do not
        // dismiss it, so it closes through its buttons.
        dialog?.setCancelable(false)
    }

    /**
     * Empties the same cache that onDestroyView clears, through the base class hook.
     */
    override fun clearViewCache() {
        viewCache.clear()
    }

    @SuppressLint("ResourceType")
    override fun getLayoutResId(): Int {
        return R.layout.fragment_dialog_rate
    }

}
