/*
 * Shows a newest-first list of chat messages in a RecyclerView and routes taps on each row to a
 * profile, a conversation, a chatbot, a question dialog or media playback. getItemViewType picks
 * one of five row kinds from the message text or type, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder fills it and attaches listeners. The add methods keep the list
 * sorted by date and, for non-premium users, slip a banner placeholder in as the list grows. The
 * clickable flag decides whether rows open the conversation or instead let their images and sounds
 * be opened or played in place.
 */
package hima.app.alpaga.kankoku.tool;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import hima.app.alpaga.kankoku.ChatbotActivity;
import hima.app.alpaga.kankoku.MessageActivity;
import hima.app.alpaga.kankoku.ProfileActivity;
import hima.app.alpaga.kankoku.R;
import hima.app.alpaga.kankoku.data.Message;
import hima.app.alpaga.kankoku.data.Preferences;
import hima.app.alpaga.kankoku.data.Question;
import hima.app.alpaga.kankoku.data.Sounds;
import hima.app.alpaga.kankoku.data.Stamps;
import hima.app.alpaga.kankoku.fragment.ProfileEditFragment;
import hima.app.alpaga.kankoku.tool.chatbot.TagConverter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MessageRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Backing list, newest first; the add methods re-sort it by date and every bind reads from it.
	 */
	private final List<Message> mValues;
	private final Context context;
	/**
	 * Date format taken from the app's string resources with the default locale, used for each
	 * row's date text.
	 */
	protected final SimpleDateFormat sdf;

	/**
	 * True by default: taps open the conversation. When false, images open a full-size popup and
	 * sound buttons play, and text rows get no tap listener.
	 */
	private boolean clickable = true;

	public List<Message> getItems(){return mValues;}

	public void setClickable(boolean clickable){this.clickable=clickable;}

	/**
	 * Row for "SOUND:" or "AUDIO:" messages and for messages typed "sound"; playFile is null until
	 * the audio file has been fetched.
	 */
	public static class ViewHolderSound extends  ViewHolderGeneric{
		public final TextView mMessage;
		public final ImageButton playButton;
		/**
		 * Set asynchronously by the sound callback and reset to null on each bind, so a recycled
		 * row cannot play the previous file.
		 */
		public File playFile = null;

		public ViewHolderSound(View view) {
			super(view);
			mMessage= view.findViewById(R.id.userMessage);
			playButton = view.findViewById(R.id.playButton);
		}
	}

	public static class ViewHolderImage extends  ViewHolderGeneric{
		public final ImageView imageViewMessage;

		public ViewHolderImage(View view) {
			super(view);
			imageViewMessage = view.findViewById(R.id.imageViewMessage);

		}
	}

	/**
	 * Row for "QUESTION_RESPONSE" messages; its image comes from the same imageViewMessage id that
	 * image rows use.
	 */
	public static class ViewHolderQuestionResponse extends ViewHolderGeneric{
		public final ImageView mStamp;

		public ViewHolderQuestionResponse(View view) {
			super(view);
			mStamp = view.findViewById(R.id.imageViewMessage);

		}
	}

	public static class ViewHolderMessage extends ViewHolderGeneric{
		public final TextView mUserMessage;

		public ViewHolderMessage(View view) {
			super(view);
			mUserMessage= view.findViewById(R.id.userMessage);

		}
	}

	/**
	 * Banner row: not a ViewHolderGeneric, so binding returns for it before the generic cast.
	 */
	public static class ViewHolderAdd extends RecyclerView.ViewHolder {

		public AdView addView;

		public ViewHolderAdd(View view) {
			super(view);
			addView = view.findViewById(R.id.adView);
		}
	}

	/**
	 * Views shared by every non-banner row: name, date, unread marker, avatar and star. setStar
	 * and setNormal cast the root to CardView, so these layouts need a CardView root.
	 */
	public static class ViewHolderGeneric extends RecyclerView.ViewHolder {
		public final View mView;
		public final TextView mUserName;
		public final TextView mDate;
		public final TextView mRead;
		public final ImageView mImage;
		public final ImageView mImageStar;

		public ViewHolderGeneric(View mView) {
			super(mView);
			this.mView = mView;
			this.mUserName = mView.findViewById(R.id.userName);
			this.mDate= mView.findViewById(R.id.messageDate);
			this.mRead = mView.findViewById(R.id.messageRead);
			this.mImage= mView.findViewById(R.id.imageView);
			this.mImageStar= mView.findViewById(R.id.imageViewStar);
		}


		/**
		 * Marks a premium message by raising the card elevation to 10 (Lollipop and later only)
		 * and showing the star.
		 */
		public void setStar(){
			CardView mView = (CardView) this.mView;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				mView.setCardElevation(10);
			}
			this.mImageStar.setVisibility(View.VISIBLE);
		}

		/**
		 * Undoes setStar, which a recycled holder needs: elevation back to 1 and star hidden.
		 */
		public void setNormal(){
			CardView mView = (CardView) this.mView;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				mView.setCardElevation(1);
			}
			this.mImageStar.setVisibility(View.GONE);
		}


	}

	public MessageRecyclerViewAdapter(Context context) {
		this(context,new ArrayList<Message>());
	}

	public MessageRecyclerViewAdapter(Context context,List<Message> items) {
		this.context = context;
		mValues = items;
		sdf= new SimpleDateFormat(context.getString(R.string.date_format), Locale.getDefault());
	}

	/**
	 * add an item only if it hasn't an id used; replace it if it has
	 */
	public void addItemSimple(Message e){
		// Lookup uses Message.equals; a match replaces the item in place and redraws only that
		// row.
		int pos = mValues.indexOf(e);
		if(pos>=0){
			mValues.set(pos, e);
			notifyItemChanged(pos);
		}else {
			// New items go in at the front, and the sort below then moves them to their date
			// position.
			mValues.add(0, e);

			// A banner is added when the new size is 1, 11, 21 and so on, for example the 11th
			// real item. The placeholder gets e's date, so the stable sort keeps it right after e.
			if (!Preferences.isPremium && mValues.size() % 10 == 1) {
				Message toAdd = new Message(e.getDate().toString(), "PUB", "PUB", false, "PUB", e.getDate());
				mValues.add(1, toAdd);
			}

			// Descending by date; a newer date compares greater, so e2 before e1 puts the newest
			// first.
			Collections.sort(mValues, new Comparator<Message>() {
				@Override
				public int compare(Message e1, Message e2) {
					return e2.getDate().compareTo(e1.getDate());
				}
			});

			// The sort may move many items, so the whole list is redrawn rather than one
			// insertion.
			notifyDataSetChanged();
		}
	}



	/**
	 * add an item only if it hasn't an id used; replace it if it has
	 */
	public void addItemAnimated(Message e){
		// Same replace-or-insert logic as addItemSimple, but it reports exact insertions so
		// RecyclerView can animate them.
		int pos = mValues.indexOf(e);
		if(pos>=0){
			mValues.set(pos, e);
			notifyItemChanged(pos);
		}else {
			mValues.add(0, e);

			Message toAdd=null;
			// toAdd stays null unless a banner is inserted, which tells the code below whether a
			// second insertion must be reported.
			if (!Preferences.isPremium && mValues.size() % 10 == 1) {
				toAdd= new Message(e.getDate().toString(), "PUB", "PUB", false, "PUB", e.getDate());
				mValues.add(1, toAdd);
			}

			Collections.sort(mValues, new Comparator<Message>() {
				@Override
				public int compare(Message e1, Message e2) {
					return e2.getDate().compareTo(e1.getDate());
				}
			});

			// For the animation

			pos = mValues.indexOf(e);
			// Positions are read after sorting so each insertion is reported where the item
			// finally sits.
			if (pos >= 0) {
				notifyItemInserted(pos);
			}

			// The banner gets its own insertion notice. Its index is found after e's, so when it
			// sorts just after e both positions stay consistent.
			if(toAdd!=null){
				pos = mValues.indexOf(toAdd);
				if (pos >= 0) {
					notifyItemInserted(pos);
				}
			}
		}
	}

	public void remove(Message e){

		// Nothing happens if the message is not in the list.
		int pos = mValues.indexOf(e);
		if(pos>=0){
			mValues.remove(pos);
			notifyItemRemoved(pos);
		}

	}

	@Override
	public int getItemViewType(int position) {
		// The checks run in this order, so prefixes win over type: "IMG:x" typed "sound" gives 1,
		// not 3. A null message and any unmatched text give 0, a plain text row.
		Message m = mValues.get(position);
		if(m.getMessage()==null){
			return 0;
		}
		if(m.getMessage().startsWith("IMG:")||m.getMessage().startsWith("STAMP:")||m.getMessage().startsWith("TAG:")){
			return 1;
		}
		// Type 3 covers preset sounds ("SOUND:"), audio files ("AUDIO:") and any message whose
		// type is "sound" whatever its text.
		if(m.getMessage().startsWith("SOUND:")||m.getMessage().startsWith("AUDIO:")||m.type!=null&&m.type.equals("sound")){
			return 3;
		}
		if(m.getMessage().equals("QUESTION_RESPONSE")){
			return 4;
		}
		if(m.getMessage().equals("PUB")){
			return 2;
		}
		return 0;
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {


		// Maps the codes from getItemViewType to layouts: 1 image, 2 banner, 3 sound, 4 question
		// success, anything else text.
		if (viewType == 1) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.fragment_message_image, parent, false);
			return new ViewHolderImage(view);
		}
		if (viewType == 2) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.banner_add, parent, false);
			return new ViewHolderAdd(view);
		}
		if (viewType == 3) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.fragment_message_sound, parent, false);
			return new ViewHolderSound(view);
		}
		if (viewType == 4) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.fragment_message_question_success, parent, false);
			return new ViewHolderQuestionResponse(view);
		}
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.fragment_message, parent, false);
		return new ViewHolderMessage(view);

	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

		// Banner rows just request an ad: a userSex of "0" is sent as male and any other value as
		// female.
		if(holder.getItemViewType()==2){
			final ViewHolderAdd holderAdd = (ViewHolderAdd) holder;
			AdRequest adRequest = new AdRequest.Builder()
					.setGender(Preferences.userSex.equals("0") ? AdRequest.GENDER_MALE : AdRequest.GENDER_FEMALE)
					.build();
			holderAdd.addView.loadAd(adRequest);
			return;
		}

		// Reads the item through the holder's current adapter position rather than the position
		// argument.
		final Message m = mValues.get(holder.getAdapterPosition());

		// Configure the listener
		Bundle b = new Bundle();
		b.putString("user", m.getUser());
		b.putString("userName", m.getUserName());

		final ViewHolderGeneric holderGeneric = (ViewHolderGeneric) holder;
		holderGeneric.mUserName.setText(m.getUserName());
		holderGeneric.mDate.setText(sdf.format(mValues.get(holder.getAdapterPosition()).getDate()));
		// Starts from the launcher icon so a recycled row doesn't keep the previous sender's
		// avatar until the fetch below finishes.
		holderGeneric.mImage.setImageResource(R.mipmap.ic_launcher);

		// Question rows get the answer dialog in place of the profile and conversation listeners.
		boolean isQuestion = m instanceof Question;

		if(isQuestion){
			setListenerQuestion(holderGeneric.mView,b,(Question)m);
		}else {
			setListenerProfile(holderGeneric.mImage,b);
			if(clickable) {
				setListenerMessage(holderGeneric.mView, b);
				setListenerMessage(holderGeneric.mUserName, b);
			}
		}
		if (m.isRead()) {
			holderGeneric.mRead.setVisibility(View.GONE);
		} else {
			holderGeneric.mRead.setVisibility(View.VISIBLE);
		}

		// Avatar fetch: getDrawableNow sets the image at once, while getDrawableWait only redraws
		// the whole list so a later bind can show it.
		Buffer.getDrawable(holderGeneric.itemView.getContext(), Buffer.getImageUrl(m.getUser(), "0"), new
				Buffer.GetDrawable() {
					@Override
					public void getDrawableNow(Drawable d) {
						holderGeneric.mImage.setImageDrawable(d);
					}

					@Override
					public void getDrawableWait(Drawable d) {
						notifyDataSetChanged();
					}
				});

		if (holder.getItemViewType() == 1) {
			final ViewHolderImage holderImage = (ViewHolderImage) holder;
			holderImage.imageViewMessage.setImageResource(R.mipmap.ic_launcher);
			// A recycled holder drops the full-size listener of the image it showed before.
			if(!clickable) holderImage.imageViewMessage.setOnClickListener(null);

			// A stamp number that fails to parse stays 0 and one out of range is reset to 0:
			// "STAMP:abc" and "STAMP:-3" both show the first stamp.
			if(m.getMessage().startsWith("STAMP:")) {
				int number=0;
				try {
					number = Integer.parseInt(m.getMessage().substring("STAMP:".length()));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				if (number < 0 || number >= Stamps.stamps.length) {
					number = 0;
				}
				holderImage.imageViewMessage.setImageResource(Stamps.stamps[number]);

			}else if(m.getMessage().startsWith("TAG:")){

				final String tag = m.getMessage().substring("TAG:".length());
				// TAG: messages show the image TagConverter maps the tag text to.
				holderImage.imageViewMessage.setImageResource(TagConverter.convertToImage(tag));

			}else if(m.getMessage().startsWith("IMG:")) {
				final String url = m.getMessage().substring("IMG:".length());

				Buffer.getDrawable(holderImage.itemView.getContext(), url, new Buffer.GetDrawable() {
					@Override
					public void getDrawableNow(Drawable d) {
						holderImage.imageViewMessage.setImageDrawable(d);
					}

					@Override
					public void getDrawableWait(Drawable d) {
						notifyDataSetChanged();
					}
				});

				// Only the in-place (non-clickable) mode opens a popup with the image reloaded
				// full size; in clickable mode taps fall to the row's conversation listener.
				if(!clickable){
					holderImage.imageViewMessage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AlertDialog.Builder builder = new AlertDialog.Builder(holderImage.itemView.getContext());
							LayoutInflater inflater = (LayoutInflater) holderImage.itemView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							// The popup layout is inflated with the row's layout_root view as
							// parent.
							View layout = inflater.inflate(R.layout.popup_image, holderImage.itemView.findViewById(R.id.layout_root));
							final ImageView image = layout.findViewById(R.id.fullimage);
							Buffer.getDrawable(holderImage.itemView.getContext(), url, new Buffer.GetDrawable() {
								@Override
								public void getDrawableNow(Drawable d) {
									image.setImageDrawable(d);
									Log.w(ProfileEditFragment.class.getCanonicalName(),"getImage");
								}

								@Override
								public void getDrawableWait(Drawable d) {
									notifyDataSetChanged();
								}
							});
							builder.setView(layout);
							builder.create();
							builder.show();
						}
					});

				}

			}
			return;
		}

		if (holder.getItemViewType() == 3) {
			// Sound
			final ViewHolderSound holderSound = (ViewHolderSound) holder;

			if(m.getMessage().startsWith("SOUND:")) {
				// A number that fails to parse stays -1, so tapping shows the snackbar but the
				// range check below plays nothing.
				int parsedSound = -1;
				try {
					parsedSound = Integer.parseInt(m.getMessage().substring("SOUND:".length()));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				final int soundID = parsedSound;
				// Not clickable: the button plays the preset sound and releases the player when
				// done. Clickable: the button opens the conversation.
				if(!clickable){
					holderSound.playButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Snackbar.make(holderSound.itemView,R.string.sound,Snackbar.LENGTH_SHORT).show();
							if (soundID >= 0 && soundID < Sounds.sounds.length) {
								MediaPlayer player = MediaPlayer.create(context, Sounds.sounds[soundID]);
								player.setOnCompletionListener(Sounds.release);
								player.start();
							}
						}
					});
				}else{
					setListenerMessage(holderSound.playButton,b);
				}
			}else if(m.getMessage().startsWith("AUDIO:")||(m.type!=null&&m.type.equals("sound"))) {
				final boolean asListener;
				final String refFile;
				// "AUDIO:" rows fetch the file named after the prefix and play it only when not
				// clickable. Typed sound rows show their text, fetch m.sound, and always play.
				if(m.getMessage().startsWith("AUDIO:")) {
					refFile = m.getMessage().substring("AUDIO:".length());
					asListener = !clickable;
				}else{
					holderSound.mMessage.setText(m.getMessage());
					refFile = m.sound;
					asListener = true;
				}
				holderSound.playFile=null;
				// Either callback stores the fetched file; until one runs, playFile stays null.
				Buffer.getSound(holderSound.itemView.getContext(), refFile, new Buffer.GetSound() {
					@Override
					public void getSoundNow(File fichier) {
						holderSound.playFile = fichier;
					}

					@Override
					public void getSoundWait(File fichier) {
						holderSound.playFile = fichier;
					}
				});

				if(asListener) {
					holderSound.playButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							File playFile = holderSound.playFile;
							// A tap before the file arrives only reports that the voice is still
							// loading.
							if (playFile == null) {
								Snackbar.make(holderSound.itemView, R.string.voice_loading, Snackbar.LENGTH_SHORT).show();
								Log.e(getClass().getSimpleName(), "audio is loading");
							} else {
								Toast.makeText(context, R.string.voice, Toast.LENGTH_SHORT).show();
								Snackbar.make(holderSound.itemView,R.string.voice,Snackbar.LENGTH_SHORT).show();
								MediaPlayer mediaPlayer = MediaPlayer.create(context, Uri.fromFile(playFile));
								// create gives null for a file it can't play.
								if (mediaPlayer == null) return;
								mediaPlayer.setOnCompletionListener(Sounds.release);
								mediaPlayer.setVolume(100, 100);
								mediaPlayer.start();
							}
						}
					});
				}else{
					setListenerMessage(holderSound.playButton,b);
				}

			}
			return;
		}

		// Question-success rows only route the avatar to the profile and, when clickable, the
		// image to the conversation.
		if (holder.getItemViewType() == 4) {
			ViewHolderQuestionResponse holderMessage = (ViewHolderQuestionResponse) holder;

			setListenerProfile(holderMessage.mImage,b);
			if(clickable) {
				setListenerMessage(holderMessage.mStamp, b);
			}

			return;
		}

		final ViewHolderMessage holderMessage = (ViewHolderMessage) holder;
		holderMessage.mUserMessage.setText(m.getMessage());
		// Must set one state or the other every time, because holders are reused between premium
		// and normal messages.
		if(m.premium){
			holderMessage.setStar();
		}else{
			holderMessage.setNormal();
		}

		// A long press copies the current text to the clipboard and bounces the card with the
		// zoom_in animator. It returns false, leaving the event unconsumed.
		holderMessage.mUserMessage.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				String text = mValues.get(holder.getAdapterPosition()).getMessage();
				ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText(text,text);
				clipboard.setPrimaryClip(clip);
				Toast.makeText(context,R.string.clipboard,Toast.LENGTH_LONG).show();

				Animator animation = AnimatorInflater.loadAnimator(context,R.animator.zoom_in);
				animation.setInterpolator(new BounceInterpolator());
				animation.setTarget(holderMessage.itemView);
				animation.start();
				return false;
			}
		});
		if(isQuestion){
			setListenerQuestion(holderMessage.mUserMessage,b,(Question)m);
		}else {
			setListenerProfile(holderMessage.mImage,b);
			if(clickable) {
				setListenerMessage(holderMessage.mUserMessage, b);
			}
		}


	}

	@Override
	public int getItemCount() {
		return mValues.size();
	}

	/**
	 * Opens the sender's profile with the row's bundle; a null view, possible when a layout lacks
	 * the avatar id, is skipped.
	 */
	private void setListenerProfile(View view, final Bundle b){
		if (view==null) return;
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ProfileActivity.class);
				intent.putExtras(b);
				context.startActivity(intent);
			}
		});
	}

	private void setListenerMessage(View view, final Bundle b){
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(getClass().getCanonicalName(),"click on message");
				Log.d(getClass().getCanonicalName(),"Open conv activity");
				// The sender id "robot" opens the chatbot with no extras; any other sender opens
				// the conversation with the bundle.
				if(b!=null&& b.containsKey("user")&& b.getString("user")!=null&&b.getString("user").equals("robot")){
					Intent intent = new Intent(context, ChatbotActivity.class);
					context.startActivity(intent);
				}else {
					Intent intent = new Intent(context, MessageActivity.class);
					intent.putExtras(b);
					context.startActivity(intent);
				}
			}
		});
	}

	/**
	 * Shows a dialog titled with the question, with a one-line answer field and a hint giving the
	 * simplified length of each accepted answer.
	 */
	private void setListenerQuestion(View view, final Bundle b, final Question question){
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(question.getMessage());
				final EditText newTextEdit = new EditText(context);
				newTextEdit.setHint(R.string.response);
				newTextEdit.setSingleLine();
				builder.setView(newTextEdit);

				StringBuilder sb = new StringBuilder(context.getString(R.string.hint)+" : ");
				for(String str:question.getResponses()){
					sb.append(Simplification.simplify(str).length());
					sb.append("文字");
					sb.append(" ~ ");
				}
				String hint = sb.toString();
				// Cuts the trailing " ~ ": answers of lengths 5 and 3 give "<hint> : 5文字 ~ 3文字".
				// With no answers, it cuts the " : " after the prefix instead.
				hint = hint.substring(0,hint.length()-3);

				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String input = newTextEdit.getText().toString();
						// Both sides pass through Simplification.simplify before comparing. The
						// first match opens the conversation with question_response set to true in
						// the row's bundle; no match shows the incorrect toast.
						for(String str:question.getResponses()){
							if(Simplification.simplify(str).equals(Simplification.simplify(input))){
								Toast.makeText(context,R.string.correct,Toast.LENGTH_SHORT).show();
								Intent intent = new Intent(context, MessageActivity.class);
								b.putBoolean("question_response",true);
								intent.putExtras(b);
								context.startActivity(intent);
								return;
							}
						}
						Toast.makeText(context,R.string.incorrect,Toast.LENGTH_SHORT).show();
					}
				});
				builder.setMessage(hint);

				builder.create().show();
			}
		});
	}
}
