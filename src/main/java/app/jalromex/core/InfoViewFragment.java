/*
 * Shows a user's name, email, phone and product name in an inflated layout, swapping in a
 * different image when the platform is "desktop". The caller must fill in the public string fields
 * before the view is created, since onCreateView copies them into the TextViews once.
 * onHiddenChanged looks the views up again through the hosting activity and rebinds the same
 * fields, so values changed while hidden appear when the fragment is toggled. Layout and text
 * direction are applied only when the view is created.
 */
package app.jalromex.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import io.jalromex.R;
import io.jalromex.enums.Language;
import io.jalromex.util.log.LogService;

public class InfoViewFragment extends Fragment {
    public String name;
    public String platform;
    public String email;
    public String phone;
    public String productName;

    public TextView nameView;
    public TextView emailView;
    public TextView phoneView;
    public TextView productView;

    /**
     * The system needs a public no-argument constructor to recreate a fragment; the fields then
     * stay null until set again.
     */
    public InfoViewFragment() { }

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        LogService.info("InfoViewFragment", "onCreate");

        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LogService.info("InfoViewFragment", "onCreateView");

        final View view = inflater.inflate(R.layout.fragment_info_view, container, false);

        // Calling equalsIgnoreCase on the literal accepts a null platform and any letter case.
        if ("desktop".equalsIgnoreCase(this.platform)) {
            final ImageView imageView = view.findViewById(R.id.info_view_image);
            imageView.setImageResource(R.drawable.image_desktop_deprecated);
        }

        nameView = view.findViewById(R.id.info_user_name);
        emailView = view.findViewById(R.id.info_user_email);
        phoneView = view.findViewById(R.id.info_user_phone);
        productView = view.findViewById(R.id.info_product_name);

        nameView.setText(name);
        emailView.setText(email);
        phoneView.setText(phone);
        productView.setText(productName);

        // Layout and text direction follow SessionConfig.language at creation time.
        final Language language = SessionConfig.language;
        view.setLayoutDirection(language.layoutDirection());
        view.setTextDirection(language.textDirection());
        nameView.setTextDirection(language.textDirection());
        emailView.setTextDirection(language.textDirection());
        productView.setTextDirection(language.textDirection());

        return view;
    }

    @Override
    public final void onHiddenChanged(boolean hidden) {
        LogService.debug("InfoViewFragment", "onHiddenChanged");

        super.onHiddenChanged(hidden);

        // Views are found through getActivity(), so this needs the fragment attached and its
        // layout inside the activity's view hierarchy; direction settings are not reapplied here.
        if ("desktop".equalsIgnoreCase(this.platform)) {
            final ImageView imageView = getActivity().findViewById(R.id.info_view_image);
            imageView.setImageResource(R.drawable.image_desktop_deprecated);
        }
        nameView = getActivity().findViewById(R.id.info_user_name);
        emailView = getActivity().findViewById(R.id.info_user_email);
        phoneView = getActivity().findViewById(R.id.info_user_phone);
        productView = getActivity().findViewById(R.id.info_product_name);

        nameView.setText(name);
        emailView.setText(email);
        phoneView.setText(phone);
        productView.setText(productName);
    }
}
