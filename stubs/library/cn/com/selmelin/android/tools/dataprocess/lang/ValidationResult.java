// Stand-in for the maker's library class cn.com.selmelin.android.tools.dataprocess.lang.ValidationResult:
// the outcome of a form check (passed or not, and the note telling why not).
package cn.com.selmelin.android.tools.dataprocess.lang;

public class ValidationResult {

	public boolean success;

	public String note;

	/** A result that passed, with no note. */
	public ValidationResult() {
		this(true, "");
	}

	public ValidationResult(boolean success, String note) {
		this.success = success;
		this.note = note == null ? "" : note;
	}

	/** Folds another result in: it passes only if both passed, and the notes are joined by lines. */
	public void merge(ValidationResult other) {
		if (other == null) {
			return;
		}
		success = success && other.success;
		if (other.note != null && other.note.length() > 0) {
			note = note == null || note.length() == 0 ? other.note : note + "\n" + other.note;
		}
	}
}
