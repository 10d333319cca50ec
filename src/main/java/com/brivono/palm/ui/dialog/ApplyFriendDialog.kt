/*
 * Shows a one-button dialog from dialog_apply_friend whose only behavior is closing itself when
 * tvConfirm is tapped. The layout is inflated in onCreateView with the alert animation set on the
 * window. The listener is attached in onViewCreated because requireView() throws until the view
 * exists.
 */
package com.brivono.palm.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brivono.palm.R
import com.brivono.palm.util.singleClick

class ApplyFriendDialog  : BaseDialogFragment() {


    private fun setupClickListeners() {
        requireView().findViewById<TextView>(R.id.tvConfirm).singleClick {
            dismiss()
        }
    }

    companion object {
        /**
         * Takes no arguments, so no Bundle state has to survive recreation.
         */
        fun newInstance(): ApplyFriendDialog {
            return ApplyFriendDialog()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setWindowAnimations(R.style.AnimationAlertDialog)
        return inflater.inflate(R.layout.dialog_apply_friend, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupClickListeners()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
