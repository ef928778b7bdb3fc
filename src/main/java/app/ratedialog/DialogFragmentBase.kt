/*
 * Base class for dialog fragments in which a subclass supplies a layout resource and the code that
 * wires its views. The fragment lifecycle then calls them in order: onCreateView inflates the
 * layout, and onViewCreated calls setupViews once the view exists.
 */
package app.ratedialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment

/**
 * A dialog fragment whose content is the layout of getLayoutResId(); setupViews() runs once that
 * view exists.
 */
abstract class DialogFragmentBase : DialogFragment() {
    abstract fun getLayoutResId(): Int

    abstract fun setupViews()

    abstract fun clearViewCache()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(getLayoutResId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }
}
