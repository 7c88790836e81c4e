/*
 * Extends the banner holder by inflating an image and a masked phone field into the banner layout
 * at construction time.
 */
package pro.bradazo.carmonitor.timeline.holder;

import android.view.View;
import android.view.ViewGroup;

import com.vicmikhailau.maskededittext.MaskedEditText;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.helpers.Utils;

public class CascoBannerViewHolder extends BannerViewHolder {
	public final View cascoImageView;
	public final MaskedEditText phoneEditText;

	public CascoBannerViewHolder(View root) {
		super(root);
		ViewGroup rootViewGroup = (ViewGroup) root;
		// Assumes the root's first child is a ViewGroup that contains banner_text. The phone field
		// is inserted after casco_image, so this insertion must happen first, and both must finish
		// before the lookups below.
		Utils.addViewAfterView(((ViewGroup) rootViewGroup.getChildAt(0)), R.layout.casco_image, R.id.banner_text);
		Utils.addViewAfterView(((ViewGroup) rootViewGroup.getChildAt(0)), R.layout.phone_edit_text, R.id.casco_image);
		cascoImageView = root.findViewById(R.id.casco_image);
		phoneEditText = (MaskedEditText) root.findViewById(R.id.phone_edit_text);
	}
}
