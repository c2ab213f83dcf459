/*
 * Pairs a questionnaire question's server fields with the views that show it, so code holding the
 * entity can reach both its scoring rules and its controls.
 */
package cn.com.selmelin.android.wskh.module.khlc.om;

import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * A question of the risk questionnaire with its views.
 */
public class TmEntity {
	/** QTYPE: 1 multiple choice, otherwise single choice */
	public int qtype;
	public int qId;
	/** JSFS, how a multiple choice is scored: 1 sum, 2 max, 3 min */
	public int jsfs;
	public String qdescribe;
	/** MRANSWER, the default answer's code */
	public String mrAnswer;
	public LinearLayout tmView;
	public TextView tvTm;
	public RadioGroup llDa;
	public CompoundButton[] answerBcArr;
}
