// Stand-in for the maker's library class cn.com.selmelin.android.tools.dataprocess.DataTool:
// moves an entity's fields to and from the views of a form, and checks the form.
package cn.com.selmelin.android.tools.dataprocess;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.selmelin.android.tools.dataprocess.lang.ValidationResult;
import cn.com.selmelin.android.tools.validation.SimpleValidation;
import cn.com.selmelin.android.tools.validation.SimpleValidationType;
import cn.com.selmelin.android.view.DictEditText;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Mapping rule: a field declared by the entity class (not static) belongs to the TextView inside
 * the form (the form view itself included) whose id's resource entry name is "et_" followed by
 * the field name in lower case: field KHXM to R.id.et_khxm. Fields without such a view are left
 * alone. A DictEditText carries the field as its code (getCode/setCode), any other TextView as its
 * text. A form's values are set into String fields only.
 *
 * validation: every mapped view that is visible (it and its parents up to the form) is REQUIRED,
 * in layout order, stopping at the first empty one; the field's name in the note is the view's
 * hint (so a hint holds the field's name, e.g. "客户姓名"), or the field name when it has none.
 */
public class DataTool {

	/** Shows the entity's fields in the form's views. */
	public static void setView(Object entity, Class<?> cls, View form) {
		for (Binding b : bind(cls, form)) {
			Object value;
			try {
				value = b.field.get(entity);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
			String text = value == null ? "" : String.valueOf(value);
			if (b.view instanceof DictEditText) {
				((DictEditText) b.view).setCode(text);
			} else {
				b.view.setText(text);
			}
		}
	}

	/** Checks that every visible mapped view is filled; the first empty one fails. */
	public static ValidationResult validation(Class<?> cls, View form, boolean showNote) {
		for (Binding b : bind(cls, form)) {
			if (!visibleIn(b.view, form)) {
				continue;
			}
			CharSequence hint = b.view.getHint();
			String name = hint != null && hint.length() > 0 ? hint.toString() : b.field.getName();
			ValidationResult result = SimpleValidation.validation(b.view, showNote, name,
					SimpleValidationType.REQUIRED);
			if (!result.success) {
				return result;
			}
		}
		return new ValidationResult();
	}

	/**
	 * A new entity (through the class's no-argument constructor) holding the form's values; null
	 * when the given validation result failed.
	 */
	public static <T> T getEntity(Class<T> cls, View form, ValidationResult vr) {
		if (vr != null && !vr.success) {
			return null;
		}
		try {
			Constructor<T> constructor = cls.getDeclaredConstructor();
			constructor.setAccessible(true);
			T entity = constructor.newInstance();
			for (Binding b : bind(cls, form)) {
				String text = b.view instanceof DictEditText ? ((DictEditText) b.view).getCode()
						: b.view.getText().toString();
				setField(entity, b.field, text);
			}
			return entity;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void setField(Object entity, Field field, String text) throws IllegalAccessException {
		if (field.getType() == String.class) {
			field.set(entity, text);
		}
	}

	private static boolean visibleIn(View view, View form) {
		View v = view;
		while (v != null) {
			if (v.getVisibility() != View.VISIBLE) {
				return false;
			}
			if (v == form || !(v.getParent() instanceof View)) {
				return true;
			}
			v = (View) v.getParent();
		}
		return true;
	}

	private static class Binding {
		final Field field;
		final TextView view;

		Binding(Field field, TextView view) {
			this.field = field;
			this.view = view;
		}
	}

	/** The (field, view) pairs of the form, in layout order. */
	private static List<Binding> bind(Class<?> cls, View form) {
		Map<String, Field> fields = new HashMap<String, Field>();
		for (Field f : cls.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) {
				continue;
			}
			f.setAccessible(true);
			fields.put("et_" + f.getName().toLowerCase(Locale.ROOT), f);
		}
		List<Binding> bindings = new ArrayList<Binding>();
		collect(form, form.getResources(), fields, bindings);
		return bindings;
	}

	private static void collect(View view, Resources res, Map<String, Field> fields, List<Binding> out) {
		if (view instanceof TextView && view.getId() != View.NO_ID) {
			try {
				Field f = fields.get(res.getResourceEntryName(view.getId()).toLowerCase(Locale.ROOT));
				if (f != null) {
					out.add(new Binding(f, (TextView) view));
				}
			} catch (Resources.NotFoundException e) {
				// an id made at run time: not part of the rule
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), res, fields, out);
			}
		}
	}
}
