/*
 * Shows a two-option picker seeded from the "gender" argument and hands the chosen code back
 * through a callback. newInstance stores the starting code in the arguments, and onViewCreated
 * reads it, paints both ImageViews and reports a show event. Taps on ivBoy or ivGirl only change
 * the in-memory code and repaint. The code reaches the caller only when tvConfirm is tapped, after
 * which the dialog closes and logs a confirm event. The callback must be set through
 * setOnItemClickListener before the view exists, because onDestroyView clears it.
 */
package com.brivono.palm.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.brivono.palm.R
import com.brivono.palm.datareport.DataReportUtil
import com.brivono.palm.util.clickWithTrigger

/**
 * 性别选择弹窗
 */
class GenderCheckDialog : BaseDialogFragment() {
    /**
     * Cleared in onDestroyView, so a dialog rebuilt by the system confirms without calling back
     * unless the listener is set again.
     */
    private var itemClickListener: ((String) -> Unit)? = null
    /**
     * Selection code: "0" means none, "1" means ivBoy and "2" means ivGirl; it is seeded from the
     * arguments and then changed only by taps.
     */
    private var gender = "0"

    /**
     * 初始化View
     */
    private fun setupViews() {
        // newInstance(null) stores null, which opens the dialog with neither option selected.
        gender = arguments?.getString("gender") ?: "0"
        updateGenderImages()
        requireView().findViewById<ImageView>(R.id.ivBoy).clickWithTrigger {
            gender = "1"
            updateGenderImages()
        }
        requireView().findViewById<ImageView>(R.id.ivGirl).clickWithTrigger {
            gender = "2"
            updateGenderImages()
        }
        requireView().findViewById<TextView>(R.id.tvConfirm).clickWithTrigger {
            itemClickListener?.invoke(gender)
            dismiss()
            // Reported after dismiss with the code just delivered, for example "2" if ivGirl was
            // the last option tapped.
            DataReportUtil.reportEvent("app_dialog_gender_confirm_click", "app_gender_dialog", gender)
        }
    }

    /**
     * A code other than these three matches no branch and leaves whatever images the views already
     * show.
     */
    private fun updateGenderImages() {
        when (gender) {
            "0" -> {
                requireView().findViewById<ImageView>(R.id.ivBoy).setImageResource(R.mipmap.gender_dialog_boy)
                requireView().findViewById<ImageView>(R.id.ivGirl).setImageResource(R.mipmap.gender_dialog_girl)
            }

            "1" -> {
                requireView().findViewById<ImageView>(R.id.ivBoy).setImageResource(R.mipmap.gender_dialog_boy_check)
                requireView().findViewById<ImageView>(R.id.ivGirl).setImageResource(R.mipmap.gender_dialog_girl)
            }

            "2" -> {
                requireView().findViewById<ImageView>(R.id.ivBoy).setImageResource(R.mipmap.gender_dialog_boy)
                requireView().findViewById<ImageView>(R.id.ivGirl).setImageResource(R.mipmap.gender_dialog_girl_check)
            }
        }
    }

    fun setOnItemClickListener(itemClickListener: ((String) -> Unit)): GenderCheckDialog {
        this.itemClickListener = itemClickListener
        return this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setWindowAnimations(R.style.AnimationAlertDialog)
        return inflater.inflate(R.layout.dialog_gender_check, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        this.itemClickListener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        // Runs after setupViews, so the event carries the starting code read from the arguments,
        // not a tapped one.
        DataReportUtil.reportEvent("app_dialog_gender_show", "app_gender_dialog", gender)
    }

    companion object {
        fun newInstance(gender: String? = "0"): GenderCheckDialog {
            val fragment = GenderCheckDialog()
            val bundle = Bundle()
            bundle.putString("gender", gender)
            fragment.arguments = bundle
            return fragment
        }
    }
}
