/*
 * Shows one user's profile and lets the viewer message, block or report that user. onCreateView
 * reads the "user" id from the activity's intent extras, or from the fragment arguments when there
 * are no extras. It then loads six images through Buffer and subscribes to two Realtime Database
 * nodes: the profile under kankoku/profiles and a block flag keyed by this device's instance token
 * and the viewed id. Both listeners are kept in fields so that onDestroy can remove them. The menu
 * writes the block flag or a signal flag. The send button opens a chat, either as a new activity
 * or in a detail container.
 */
package hima.app.alpaga.kankoku.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

import hima.app.alpaga.kankoku.ChatbotActivity;
import hima.app.alpaga.kankoku.MessageActivity;
import hima.app.alpaga.kankoku.R;
import hima.app.alpaga.kankoku.data.Profile;
import hima.app.alpaga.kankoku.tool.Buffer;

public class ProfileFragment extends Fragment {
    /**
     * Replaced in onCreateView before any database path is built from it, so the block, signal and
     * profile paths all use the id taken from the bundle.
     */
    private String userID = "null";
    private String refreshedToken;
    private TextView profile;
    private TextView place;
    private TextView age;
    private TextView sex;
    private TextView name;
    private TextView id;
    private ImageButton image0, image1, image2, image3, image4, image5;
    private Button send;
    private SwipeRefreshLayout mSwipe;
    private int detailContainer;
    private FirebaseDatabase database;
    private DatabaseReference userProfileRef;
    private ValueEventListener postListener;
    private DatabaseReference blockRef;
    private ValueEventListener blockListener;
    private boolean isBlocked = false;
    private MenuItem menuBlockItem;



    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_profil, container, false);

        setHasOptionsMenu(true);
        // get details of the user
        final Bundle bundle = getActivity().getIntent().getExtras();
        // Intent extras take priority over fragment arguments. The chosen bundle is also forwarded
        // unchanged to MessageActivity or MessageFragment, so the chat sees the same "user" key.
        final Bundle bundleF = bundle == null ? getArguments() : bundle;
        // When the bundle has no "user" key, the default name string is used as the id.
        userID = bundleF.getString("user", getString(R.string.defaultName));

        mSwipe = rootView.findViewById(R.id.swipe);
        name = rootView.findViewById(R.id.profilName);
        id = rootView.findViewById(R.id.profilIDDisplay);
        place = rootView.findViewById(R.id.profilPlace);
        sex = rootView.findViewById(R.id.profilSex);
        age = rootView.findViewById(R.id.profilAge);
        profile = rootView.findViewById(R.id.profilProfil);
        image0 = rootView.findViewById(R.id.profilBadge);
        image1 = rootView.findViewById(R.id.profilImage1);
        image2 = rootView.findViewById(R.id.profilImage2);
        image3 = rootView.findViewById(R.id.profilImage3);
        image4 = rootView.findViewById(R.id.profilImage4);
        image5 = rootView.findViewById(R.id.profilImage5);
        send = rootView.findViewById(R.id.profilSendButton);
        send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (view == null) {
                    return;
                }
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }

                // If the activity has no view with the detailContainer id, the chat opens as a
                // separate activity. Otherwise a MessageFragment replaces whatever sits in that
                // container, which is the two-pane case.
                if(activity.findViewById(detailContainer) == null){
                    // The id "robot" goes to ChatbotActivity, and no extras are passed to it.
                    if(userID.equals("robot")) {
                        Intent intent = new Intent(getContext(), ChatbotActivity.class);
                        getContext().startActivity(intent);
                    }else {
                        Intent intent = new Intent(getContext(), MessageActivity.class);
                        intent.putExtras(bundleF);
                        getContext().startActivity(intent);
                    }
                }else {
                    MessageFragment fr = new MessageFragment();
                    fr.setArguments(bundleF);
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(detailContainer, fr)
                            .commit();
                }
            }
        });
        mSwipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mSwipe.setRefreshing(true);
                // Each refresh replaces the profile listener. The indicator is also switched off
                // from that listener's callbacks.
                getProfile(userID);
                mSwipe.setRefreshing(false);
            }
        });

        // Slots "0" to "5" map to the badge and the five gallery buttons. Each URL comes from
        // Buffer.getImageUrl(userID, slot).
        loadImage(userID, "0", image0);
        loadImage(userID, "1", image1);
        loadImage(userID, "2", image2);
        loadImage(userID, "3", image3);
        loadImage(userID, "4", image4);
        loadImage(userID, "5", image5);
        // Each ImageShow captures the activity at this moment and reopens the same slot's image in
        // a dialog.
        image0.setOnClickListener(new ImageShow(userID, "0", getActivity()));
        image1.setOnClickListener(new ImageShow(userID, "1", getActivity()));
        image2.setOnClickListener(new ImageShow(userID, "2", getActivity()));
        image3.setOnClickListener(new ImageShow(userID, "3", getActivity()));
        image4.setOnClickListener(new ImageShow(userID, "4", getActivity()));
        image5.setOnClickListener(new ImageShow(userID, "5", getActivity()));

        database = FirebaseDatabase.getInstance();

        // The device's instance token acts as the viewer's key. For example, a token T viewing
        // user U reads and writes kankoku/block/T/U.
        refreshedToken = FirebaseInstanceId.getInstance().getToken();

        blockRef = database.getReference("kankoku/block/"+refreshedToken+"/"+userID);
        blockListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(getActivity()==null){
                    return;
                }
                if(dataSnapshot == null){
                    return;
                }
                // A missing node leaves isBlocked at false, so the menu keeps offering "block".
                if(!dataSnapshot.exists()){
                    return;
                }
                isBlocked = dataSnapshot.getValue(Boolean.class);

                // The menu and this data can arrive in either order. Both this callback and
                // onCreateOptionsMenu set the title from isBlocked, so whichever runs last decides
                // it.
                if(menuBlockItem != null){
                    menuBlockItem.setTitle(getString(isBlocked?R.string.deblock:R.string.block));
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };
        blockRef.addValueEventListener(blockListener);

        getProfile(userID);


        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.profile_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);

        // Kept so that the block listener can retitle the item after later changes.
        menuBlockItem = menu.findItem(R.id.menuBlock);
        menuBlockItem.setTitle(getString(isBlocked?R.string.deblock:R.string.block));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuBlock:
                blockUser();
                return true;
            case R.id.menuSignal:
                signalUser();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a toast for the current state and writes its negation. isBlocked itself only changes
     * when blockListener receives the new value, which also updates the menu title.
     */
    private void blockUser(){
        if(isBlocked){
            Toast.makeText(getContext(), R.string.deblock_did, Toast.LENGTH_LONG).show();
        }else {
            Toast.makeText(getContext(), R.string.block_did, Toast.LENGTH_LONG).show();
        }
        blockRef.setValue(!isBlocked);
    }

    /**
     * Writes true under kankoku/signal/<token>/<userID>, so signalling the same user again writes
     * the same value.
     */
    private void signalUser(){
        Toast.makeText(getContext(), R.string.signal_did, Toast.LENGTH_LONG).show();
        DatabaseReference signalRef = database.getReference("kankoku/signal/"+refreshedToken+"/"+userID);
        signalRef.setValue(true);
    }

    /**
     * Handles two callback paths. getDrawableNow sets the image directly. getDrawableWait sets it
     * only while isVisible() is true, so a drawable that arrives after the fragment is hidden is
     * dropped.
     */
    private void loadImage(String userID, String number, final ImageButton im) {
        String url = Buffer.getImageUrl(userID, number);

        Buffer.getDrawable(getActivity(), url, new Buffer.GetDrawable() {
            @Override
            public void getDrawableNow(Drawable drawable) {
                im.setImageDrawable(drawable);
            }

            @Override
            public void getDrawableWait(Drawable drawable) {
                if (isVisible()) {
                    im.setImageDrawable(drawable);
                }
            }
        });
    }

    /**
     * Registers a persistent listener, so later edits to the profile node keep updating the view.
     * The listener is stored in a field so the next refresh and onDestroy can remove it.
     */
    private void getProfile(String userID) {
        // The spinner is switched off in both onDataChange and onCancelled.
        mSwipe.setRefreshing(true);
        // Removing the previous listener before replacing the reference keeps refreshes from
        // stacking several listeners on the node.
        if (userProfileRef != null && postListener != null) {
            userProfileRef.removeEventListener(postListener);
        }
        userProfileRef = database.getReference("kankoku/profiles/" + userID);

        postListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Get profile object and use the values to update the UI
                Profile profile = dataSnapshot.getValue(Profile.class);
                // The value is null when the profile node does not exist. In that case the
                // displayed fields stay as they were.
                if (profile != null) {
                    setProfile(profile);
                }
                mSwipe.setRefreshing(false);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // Getting the profile failed, log a message
                Log.w(this.getClass().getCanonicalName(), "loadPost:onCancelled", databaseError.toException());
                Toast.makeText(getContext(), R.string.error,
                        Toast.LENGTH_LONG).show();
                mSwipe.setRefreshing(false);
            }
        };
        userProfileRef.addValueEventListener(postListener);

    }

    /**
     * Both listeners are removed here, in onDestroy rather than onDestroyView, so they live as
     * long as the fragment instance.
     */
    @Override
    public void onDestroy(){
        if(userProfileRef != null && postListener != null) {
            userProfileRef.removeEventListener(postListener);
        }
        if(blockRef != null && blockListener != null) {
            blockRef.removeEventListener(blockListener);
        }
        super.onDestroy();
    }

    /**
     * Does nothing unless the fragment is visible, so updates that arrive while it is hidden are
     * ignored.
     */
    public void setProfile(Profile profile) {
        if (profile == null || !isVisible()) {
            return;
        }
        name.setText(profile.getName());
        id.setText(profile.getProfileID());
        age.setText(profile.getAge());
        // A sex value of "1" shows sexF, and any other value shows sexM.
        sex.setText(getString(profile.getSex().equals("1") ? R.string.sexF : R.string.sexM));
        place.setText(profile.getPlace());
        this.profile.setText(profile.getProfile());

    }


    /**
     * A static class holding the user id, the slot number and the activity it was built with. Each
     * click inflates popup_image, loads that slot's image into it and shows it in an AlertDialog.
     */
    private static final class ImageShow implements View.OnClickListener {
        private final String user;
        private final String no;
        private final Activity activity;

        private ImageShow(String user, String no, Activity activity) {
            this.user = user;
            this.no = no;
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.popup_image,
                    activity.findViewById(R.id.layout_root));

            final ImageView image = layout.findViewById(R.id.fullimage);
            String url = Buffer.getImageUrl(user, no);
            // Both callbacks set the image with no visibility check, because the target view
            // belongs to the dialog being shown.
            Buffer.getDrawable(activity, url,new Buffer.GetDrawable(){
                @Override
                public void getDrawableNow(Drawable drawable) {
                    image.setImageDrawable(drawable);
                }

                @Override
                public void getDrawableWait(Drawable drawable) {
                    image.setImageDrawable(drawable);
                }
            });

            builder.setView(layout);
            builder.create();
            builder.show();

        }
    }
}
