/*
 * Shows vocabulary rows from three parallel arrays indexed by position: word, romanization and
 * translation. Each row has a switch that marks the word as known. Known state is kept in an array
 * sized to the word list, so it survives view recycling. Two flags control the translation: one
 * hides it only on known rows, the other hides it on every row. A long press copies the word to
 * the clipboard and plays a bouncing zoom on the row.
 */
package hima.app.alpaga.kankoku.tool;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import hima.app.alpaga.kankoku.R;

public class GridVocAdapter extends
        BaseAdapter {
    /**
     * One entry per word; rom and trad must be at least as long as voc because getView indexes all
     * three by the same position.
     */
    private boolean[] checked;
    private String[] trad, rom, voc;
    private Context context;
    private boolean cacher = false;
    private boolean cacherTout=false;

    public GridVocAdapter(Context context, String[] voc, String[] rom,
                          String[] trad) {
        super();
        this.context = context;
        this.trad = trad;
        this.rom = rom;
        this.voc = voc;
        checked = new boolean[this.voc.length];
    }

    @Override
    public int getCount() {
        return voc.length;
    }

    @Override
    public Object getItem(int position) {
        return voc[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when given one and inflates a new row only otherwise.
        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = li.inflate(R.layout.voc_item, parent, false);
        }
        Switch connu = convertView.findViewById(R.id.vocConnu);
        // The old listener is removed first, so restoring a recycled row's state does not fire the
        // previous row's listener and write into another position.
        connu.setOnCheckedChangeListener(null);
        connu.setChecked(checked[position]);

        connu.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checked[position] = isChecked;
                // Redraws the list so the translation is hidden or shown at once when the
                // hide-known flag is on.
                notifyDataSetChanged();
            }
        });

        TextView hangeul = convertView.findViewById(R.id.vocHangeul);
        TextView trad = convertView.findViewById(R.id.vocTrad);
        TextView phonetique = convertView.findViewById(R.id.vocRom);

        // Example: cacher true and the row checked makes it invisible; cacherTout true hides every
        // row. INVISIBLE keeps the row's layout space.
        if (cacherTout||(checked[position] && cacher))
            trad.setVisibility(View.INVISIBLE);
        else
            trad.setVisibility(View.VISIBLE);

        hangeul.setText(voc[position]);
        trad.setText(this.trad[position]);
        phonetique.setText(rom[position]);
        // Final copies let the long-click listener capture this row's word and view.
        final String finalVoc = voc[position];
        final View finalConvertView = convertView;
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipB = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(finalVoc,finalVoc);
                clipB.setPrimaryClip(clip);
                Toast.makeText(context,R.string.clipboard,Toast.LENGTH_LONG).show();
                Animator anim = AnimatorInflater.loadAnimator(context
                        , R.animator.zoom_in);

                anim.setInterpolator(new BounceInterpolator());

                anim.setTarget(finalConvertView);
                anim.start();

                // Returning true consumes the long press, so no other click handling follows.
                return true;
            }
        });

        return convertView;
    }

    /**
     * Only sets the flag; rows change when they are next drawn, such as after
     * notifyDataSetChanged().
     */
    public void cacher(boolean cacher) {
        this.cacher = cacher;
    }

    public void cacherTout(boolean cacher){
        cacherTout=cacher;
    }
}
