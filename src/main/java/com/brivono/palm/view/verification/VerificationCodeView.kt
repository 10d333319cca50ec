/*
 * Wraps a single numeric EditText capped at CODE_LENGTH characters. A TextWatcher turns each edit
 * into listener calls: deleteContent when an edit removes more characters than it adds, and
 * inputComplete when an edit leaves exactly CODE_LENGTH characters. The listener is optional, and
 * edits made before it is set notify no one.
 */
package com.brivono.palm.view.verification

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout

/**
 * The SMS code field: one EditText of CODE_LENGTH digits, spaced out. inputComplete fires when the
 * last digit is typed, deleteContent whenever a digit is removed.
 */
class VerificationCodeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    val et: EditText = EditText(context)

    private var inputCompleteListener: InputCompleteListener? = null

    /**
     * The digits typed so far.
     */
    val verification: String
        get() = et.text.toString()

    init {
        et.inputType = InputType.TYPE_CLASS_NUMBER
        // LengthFilter cuts input beyond 4 characters, so a pasted 6-digit code keeps only its
        // first 4 and still completes.
        et.filters = arrayOf(InputFilter.LengthFilter(CODE_LENGTH))
        et.gravity = Gravity.CENTER
        // letterSpacing is measured in ems, so 1f puts about one character's width of space
        // between digits.
        et.letterSpacing = 1f
        et.textSize = 24f
        et.setTextColor(Color.parseColor("#333333"))
        et.isSingleLine = true
        addView(et, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        et.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // before is the number of replaced characters and count the number of new ones.
                // Deleting one digit gives before=1 and count=0, and replacing a 2-digit selection
                // with 1 digit also counts as a deletion.
                if (before > count) inputCompleteListener?.deleteContent()
            }

            override fun afterTextChanged(s: Editable?) {
                // This fires again each time an edit leaves 4 digits, for example after deleting
                // the last digit and typing it again.
                if (s != null && s.length == CODE_LENGTH) inputCompleteListener?.inputComplete()
            }
        })
    }

    fun setInputCompleteListener(listener: InputCompleteListener) {
        inputCompleteListener = listener
    }

    interface InputCompleteListener {
        fun inputComplete()

        fun deleteContent()
    }

    companion object {
        /**
         * VerificationLoginActivity logs in once the code has 4 digits.
         */
        const val CODE_LENGTH = 4
    }
}
