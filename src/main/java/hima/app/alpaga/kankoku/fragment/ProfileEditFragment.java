/*
 * Lets the user edit a profile made of text fields and six photo slots, and syncs it with a
 * Firebase Realtime Database node and Firebase Storage, both keyed by the instance ID token held
 * in Preferences.id. onCreateView binds the views, shows the cached profile from Preferences or
 * starts a live load, and listens to the remote notification flag. Saving validates the input,
 * writes it to Preferences and then to the database; reset clears the fields and stored images and
 * saves again. A photo picked for a slot is scaled, encoded and uploaded to the same path
 * loadImage reads. Every remote path needs a non-null Preferences.id.
 */
package hima.app.alpaga.kankoku.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import hima.app.alpaga.kankoku.R;
import hima.app.alpaga.kankoku.data.Preferences;
import hima.app.alpaga.kankoku.data.Profile;
import hima.app.alpaga.kankoku.tool.Buffer;
import hima.app.alpaga.kankoku.tool.ImageSelect;
import hima.app.alpaga.kankoku.tool.ImageTool;
import hima.app.alpaga.kankoku.tool.Restriction;

import java.io.ByteArrayOutputStream;

public class ProfileEditFragment extends Fragment {
    private EditText name, id, age, profile;
    private Switch sex;
    private Switch switchNotification;
    private Spinner place;
    private SwipeRefreshLayout mSwipe;
    private ImageButton image0, image1, image2, image3, image4, image5;
    private Button profileSend;
    private FirebaseDatabase database;
    /**
     * Points at kankoku/profiles/<token>. It stays null while there is no token, which getProfile
     * and onDestroyView both check.
     */
    private DatabaseReference userProfileRef;
    private DatabaseReference userNotificationRef;
    /**
     * The live profile listener, kept so that a reload or onDestroyView can remove it from
     * userProfileRef.
     */
    private ValueEventListener postListener;
    private ValueEventListener userNotificationListener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profil_edit, container, false);
        setHasOptionsMenu(true);
        name = rootView.findViewById(R.id.profilEditName);
        id = rootView.findViewById(R.id.profilEditID);
        age = rootView.findViewById(R.id.profilEditAge);
        profile = rootView.findViewById(R.id.profilEditProfil);
        sex = rootView.findViewById(R.id.profilEditSex);
        place = rootView.findViewById(R.id.profilEditPlace);
        mSwipe = rootView.findViewById(R.id.swipe);
        switchNotification = rootView.findViewById(R.id.switchNotification);
        image0 = rootView.findViewById(R.id.profilImage0);
        image1 = rootView.findViewById(R.id.profilImage1);
        image2 = rootView.findViewById(R.id.profilImage2);
        image3 = rootView.findViewById(R.id.profilImage3);
        image4 = rootView.findViewById(R.id.profilImage4);
        image5 = rootView.findViewById(R.id.profilImage5);
        // Slot numbers 0 to 5 match the requestCode cases in onActivityResult and the numbers
        // loadImage uses for the same buttons.
        image0.setOnClickListener(new ImageSelect(this, 0));
        image1.setOnClickListener(new ImageSelect(this, 1));
        image2.setOnClickListener(new ImageSelect(this, 2));
        image3.setOnClickListener(new ImageSelect(this, 3));
        image4.setOnClickListener(new ImageSelect(this, 4));
        image5.setOnClickListener(new ImageSelect(this, 5));
        profileSend = rootView.findViewById(R.id.profilSendButton);
        profileSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveProfile();
            }
        });
        mSwipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadProfile();
            }
        });

        // Shows the cached profile when one exists; otherwise it is fetched below, once
        // userProfileRef is set.
        if (Preferences.hasProfile) {
            setProfile();
        }
        // If Preferences.id is still null here, each call returns without loading, since the token
        // is only read a few lines below.
        loadImage("0", image0);
        loadImage("1", image1);
        loadImage("2", image2);
        loadImage("3", image3);
        loadImage("4", image4);
        loadImage("5", image5);

        database = FirebaseDatabase.getInstance();
        // getToken can return null before a token has been generated, so Preferences.id may be
        // null from here on.
        Preferences.id = FirebaseInstanceId.getInstance().getToken();
        // This listener is set before the null-id return below, so toggling writes once there is
        // an id. The reference is rebuilt on each toggle so it follows the current Preferences.id.
        switchNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // With no token nothing is written, so the switch state then lives only in the
                // view.
                if (Preferences.id == null) return;
                userNotificationRef = database.getReference("kankoku/notification/" + Preferences.id);
                userNotificationRef.child("accept").setValue(isChecked);
            }
        });
        // With no token there is no path to read, so neither reference nor the notification
        // listener is set up. The null checks in onDestroyView cover this.
        if (Preferences.id == null) return rootView;
        userProfileRef = database.getReference("kankoku/profiles/" + Preferences.id);
        // With a cached profile the fields were already filled above, so no live listener is
        // attached here; a pull to refresh attaches one.
        if (!Preferences.hasProfile) {
            loadProfile();
        }
        userNotificationRef = database.getReference("kankoku/notification/" + Preferences.id);
        userNotificationListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                try {
                    // A missing accept child leaves the switch as it is; a null or non-boolean
                    // value throws on unboxing and is caught and printed.
                    if (dataSnapshot.hasChild("accept")) {
                        boolean accept = dataSnapshot.child("accept").getValue(Boolean.class);
                        // setChecked fires the change listener above when the state actually
                        // changes, which writes the same value back to accept.
                        switchNotification.setChecked(accept);
                    }
                } catch (Exception | Error e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };
        // This listener stays attached, so remote changes to accept keep updating the switch until
        // onDestroyView removes it.
        userNotificationRef.addValueEventListener(userNotificationListener);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu items, MenuInflater inflater) {
        inflater.inflate(R.menu.profile_edit_menu, items);
        super.onCreateOptionsMenu(items, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The reset item clears the profile and images and then saves; any other item goes to
            // the superclass.
            case R.id.menuReset:
                resetProfile();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Validates the fields, stores the profile locally, then writes it to the database. A bad age,
     * rejected name or profile text, or an empty name shows the restriction toast and returns
     * before anything is stored.
     */
    public void saveProfile() {
        String nameText = name.getText().toString();
        String idText = id.getText().toString();
        String sexText = sex.isChecked() ? "1" : "0";
        String ageText = age.getText().toString();
        String placeText = place.getSelectedItem().toString();
        String profileText = profile.getText().toString();
        // An empty age skips the check. Otherwise it must parse as a number of at least 18: "18"
        // passes, while "17.5" fails the comparison and "abc" fails through NumberFormatException.
        if (!ageText.isEmpty()) {
            try {
                if (Double.parseDouble(ageText) < 18.0) {
                    Toast.makeText(getContext(), R.string.restrictionError, Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (NumberFormatException e) {
                Toast.makeText(getContext(), R.string.restrictionError, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Both free-text fields must pass Restriction.isAccepted and the name must be non-empty;
        // the ID field gets no such check here.
        if (!Restriction.isAccepted(nameText) || !Restriction.isAccepted(profileText) || nameText.isEmpty()) {
            Toast.makeText(getContext(), R.string.restrictionError, Toast.LENGTH_SHORT).show();
            return;
        }
        // The profile carries Preferences.id even when it is null, and the local save below runs
        // before the null check, so the local copy is updated either way.
        Profile profile = new Profile(Preferences.id, nameText, idText, sexText, ageText, placeText, profileText);
        Preferences.setProfile(profile);
        Preferences.saveUserProfile(getActivity());
        if (Preferences.id == null) {
            Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
            // With no token the database write is skipped and the token is read again, so a later
            // save can upload.
            Preferences.id = FirebaseInstanceId.getInstance().getToken();
            return;
        }
        // The reference is rebuilt from the current token, so a token obtained after onCreateView
        // is used; setValue replaces the whole node with the Profile object.
        userProfileRef = database.getReference("kankoku/profiles/" + Preferences.id);
        userProfileRef.setValue(profile);
        Toast.makeText(getContext(), R.string.profileSave, Toast.LENGTH_SHORT).show();
    }

    /**
     * Replaces the stored profile with new Profile(Preferences.id), refreshes the fields from it,
     * clears the six image slots, and sends the result through the same validation and upload as a
     * button save.
     */
    public void resetProfile() {
        Preferences.setProfile(new Profile(Preferences.id));
        setProfile();
        // Images are cleared only with a non-empty token, since their paths are built from it;
        // each slot's image is deleted through Buffer and its button shows the camera icon again.
        if (Preferences.id != null && !Preferences.id.isEmpty()) {
            Buffer.deleteImage(Buffer.getImageUrl(Preferences.id, "0"));
            image0.setImageResource(android.R.drawable.ic_menu_camera);
            Buffer.deleteImage(Buffer.getImageUrl(Preferences.id, "1"));
            image1.setImageResource(android.R.drawable.ic_menu_camera);
            Buffer.deleteImage(Buffer.getImageUrl(Preferences.id, "2"));
            image2.setImageResource(android.R.drawable.ic_menu_camera);
            Buffer.deleteImage(Buffer.getImageUrl(Preferences.id, "3"));
            image3.setImageResource(android.R.drawable.ic_menu_camera);
            Buffer.deleteImage(Buffer.getImageUrl(Preferences.id, "4"));
            image4.setImageResource(android.R.drawable.ic_menu_camera);
            Buffer.deleteImage(Buffer.getImageUrl(Preferences.id, "5"));
            image5.setImageResource(android.R.drawable.ic_menu_camera);
        }
        saveProfile();
        // The snackbar appears whatever saveProfile decided, including when it returned early.
        Snackbar.make(getView(), R.string.didreset, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * The spinner is started first, because getProfile's callbacks, or its no-reference branch,
     * are what stop it.
     */
    private void loadProfile() {
        mSwipe.setRefreshing(true);
        getProfile();
    }

    /**
     * Shows the image stored at slot num's path; both Buffer callbacks just set the drawable on
     * the given button. Does nothing without a token.
     */
    private void loadImage(final String num, final ImageButton image) {
        if (Preferences.id == null) return;
        Buffer.getDrawable(getActivity(), Buffer.getImageUrl(Preferences.id, num), new Buffer.GetDrawable() {
            @Override
            public void getDrawableNow(Drawable drawable) {
                image.setImageDrawable(drawable);
            }

            @Override
            public void getDrawableWait(Drawable drawable) {
                image.setImageDrawable(drawable);
            }
        });
    }

    /**
     * addValueEventListener keeps updating the fields whenever the remote profile changes, not
     * just once. It replaces the listener of an earlier load, and is removed in onDestroyView.
     */
    private void getProfile() {
        // Removing the previous listener first keeps repeated refreshes from stacking listeners;
        // on the first load postListener is null and this is skipped.
        if (userProfileRef != null && postListener != null) {
            userProfileRef.removeEventListener(postListener);
        }
        postListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                try {
                    Profile param = dataSnapshot.getValue(Profile.class);
                    // A missing node gives null, which leaves Preferences and the fields unchanged
                    // but still stops the spinner.
                    if (param != null) {
                        Preferences.setProfile(param);
                        Preferences.saveUserProfile(getActivity());
                        setProfile();
                    }
                    mSwipe.setRefreshing(false);
                } catch (Exception | Error e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.w(getClass().getCanonicalName(), "loadPost:onCancelled", databaseError.toException());
                mSwipe.setRefreshing(false);
            }
        };
        // Without a token there is nothing to listen to, so the spinner is stopped at once.
        if (userProfileRef != null) {
            userProfileRef.addValueEventListener(postListener);
        } else {
            mSwipe.setRefreshing(false);
        }
    }

    /**
     * Copies the profile in Preferences into the views. It can run from a database callback after
     * the fragment is detached, so isAdded guards the view and resource access.
     */
    public void setProfile() {
        Profile userProfile = Preferences.getProfile();
        if (!isAdded()) return;
        name.setText(userProfile.getName());
        id.setText(userProfile.getProfileID());
        age.setText(userProfile.getAge());
        // The switch is on only for the stored string "1", matching the "1" or "0" that
        // saveProfile writes.
        sex.setChecked(userProfile.getSex().equals("1"));
        TypedArray places = getResources().obtainTypedArray(R.array.Prefecture);
        String storedPlace = userProfile.getPlace();
        // Selects the first Prefecture entry equal to the stored place, so a match at index 2
        // gives setSelection(2); with no match the spinner keeps its current item.
        for (int i = 0; i < places.length(); i++) {
            if (places.getString(i).equals(storedPlace)) {
                place.setSelection(i);
                break;
            }
        }
        // obtainTypedArray needs a matching recycle once the values have been read.
        places.recycle();
        profile.setText(userProfile.getProfile());
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_CANCELED means the picker was cancelled. The requestCode is used as the image
        // slot number 0 to 5, the same numbers loadImage uses in its paths.
        if (resultCode == Activity.RESULT_CANCELED || getContext() == null) return;
        // A requestCode of 3, for example, becomes "3", the slot part of the storage path and the
        // case that updates image3.
        final String id = String.valueOf(requestCode);
        final Uri selectedImage = data.getData();
        try {
            // A null result from ImageTool.reduce is reported as an error, and nothing is
            // uploaded.
            Bitmap image = ImageTool.reduce(getContext(), selectedImage, 640);
            if (image == null || Preferences.id == null) {
                Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
                return;
            }
            // This is the same path Buffer.getImageUrl gives loadImage, so the next load of this
            // slot reads the new file.
            StorageReference ref = FirebaseStorage.getInstance().getReference().child(Buffer.getImageUrl(Preferences.id, id));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The image is encoded as WEBP at quality 70. It goes to the same path loadImage reads.
            image.compress(Bitmap.CompressFormat.WEBP, 70, baos);
            byte[] dataWEBP = baos.toByteArray();
            UploadTask upload = ref.putBytes(dataWEBP);
            upload.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    // Upload callbacks can arrive after the fragment is detached, so a null
                    // context ends them without a toast.
                    if (getContext() == null) return;
                    Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
                }
            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    final Context context = getContext();
                    if (context == null) return;
                    try {
                        Toast.makeText(context, R.string.sendImage, Toast.LENGTH_LONG).show();
                        // The button shows the picked local URI rather than the uploaded WEBP; a
                        // requestCode outside 0 to 5 matches no case and leaves every button as it
                        // was.
                        switch (requestCode) {
                            case 0:
                                image0.setImageURI(selectedImage);
                                break;
                            case 1:
                                image1.setImageURI(selectedImage);
                                break;
                            case 2:
                                image2.setImageURI(selectedImage);
                                break;
                            case 3:
                                image3.setImageURI(selectedImage);
                                break;
                            case 4:
                                image4.setImageURI(selectedImage);
                                break;
                            case 5:
                                image5.setImageURI(selectedImage);
                                break;
                        }

                    } catch (Exception | Error e) {
                        Toast.makeText(context, R.string.error, Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception | Error e) {
            Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        // Detaches the database listeners so that later callbacks do not touch this fragment's
        // views; onCreateView sets them again when the tab is shown again.
        if (userProfileRef != null && postListener != null) {
            userProfileRef.removeEventListener(postListener);
        }
        if (userNotificationRef != null && userNotificationListener != null) {
            userNotificationRef.removeEventListener(userNotificationListener);
        }
        super.onDestroyView();
    }
}
