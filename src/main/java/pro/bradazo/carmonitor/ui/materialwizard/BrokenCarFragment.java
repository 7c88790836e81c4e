/*
 * Wizard page asking whether the car is broken, shown with a header text and a centered background
 * image. Both buttons hand control back to the host MaterialWizard activity: "yes" calls
 * saveAnswer and "no" calls nextPage. This fragment keeps no state of its own.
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
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterInside;
import com.bumptech.glide.request.RequestOptions;

import pro.bradazo.carmonitor.R;

public class BrokenCarFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wizard_brokencar_fragment, container, false);
        TextView headerTextView = (TextView) v.findViewById(R.id.headerTextView);
        // The header text comes from a string resource rather than the layout, so the layout is
        // free to be shared with other pages.
        headerTextView.setText(R.string.wizardBrokenCar);
        ImageView imageView = (ImageView) v.findViewById(R.id.imageView);
        // CenterInside scales the image down to fit inside the view without cropping.
        MultiTransformation<Bitmap> multiTransformation = new MultiTransformation<>(new CenterInside());
        Glide.with(this)
                .load(R.drawable.wizard_fragment_broken_car_background_1)
                .apply(RequestOptions.bitmapTransform(multiTransformation))
                .into(imageView);

        Button yesButton = (Button) v.findViewById(R.id.yesButton);
        Button noButton = (Button) v.findViewById(R.id.noButton);
        // The cast assumes the host activity is a MaterialWizard; under any other host, clicking
        // throws ClassCastException.
        yesButton.setOnClickListener(view -> ((MaterialWizard)getActivity()).saveAnswer());
        // Declining does not record an answer; the wizard just moves on to its next page.
        noButton.setOnClickListener(view -> ((MaterialWizard)getActivity()).nextPage());

        return v;
    }
}
