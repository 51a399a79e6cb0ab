package hima.app.alpaga.kankoku.tool;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Opens the image picker for one image slot: the slot comes back as the request code of the
 * fragment's onActivityResult.
 */
public class ImageSelect implements View.OnClickListener {

    private final Fragment fragment;
    private final int slot;

    public ImageSelect(Fragment fragment, int slot) {
        this.fragment = fragment;
        this.slot = slot;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        fragment.startActivityForResult(intent, slot);
    }
}
