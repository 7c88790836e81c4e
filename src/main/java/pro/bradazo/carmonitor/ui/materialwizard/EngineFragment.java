/*
 * Wizard page asking about engine trouble, shown as a centered image with yes and no buttons.
 * "Yes" calls the host MaterialWizard's saveAnswer and "no" calls nextPage; the fragment keeps no
 * state.
 */
package pro.bradazo.carmonitor.ui.materialwizard;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterInside;
import com.bumptech.glide.request.RequestOptions;

import pro.bradazo.carmonitor.R;

public class EngineFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wizard_engine_fragment, container, false);
        ImageView imageView = (ImageView) v.findViewById(R.id.imageView);
        // CenterInside scales the image down to fit inside the view without cropping it.
        MultiTransformation<Bitmap> multiTransformation = new MultiTransformation<>(new CenterInside());
        Glide.with(this)
                .load(R.drawable.wizard_fragment_engine_background)
                .apply(RequestOptions.bitmapTransform(multiTransformation))
                .into(imageView);

        Button yesButton = (Button) v.findViewById(R.id.yesButton);
        Button noButton = (Button) v.findViewById(R.id.noButton);
        // The cast needs the host activity to be a MaterialWizard, or a click throws
        // ClassCastException.
        yesButton.setOnClickListener(view -> ((MaterialWizard)getActivity()).saveAnswer());
        // "No" records nothing and only moves on to the wizard's next page.
        noButton.setOnClickListener(view -> ((MaterialWizard)getActivity()).nextPage());

        return v;
    }
}
