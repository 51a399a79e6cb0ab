/*
 * Shows a vocabulary grid built from three string arrays: the words, their romanisations and their
 * translations. Two switches change how the adapter displays translations, one through cacher and
 * the other through cacherTout. After each change, notifyDataSetChanged makes the grid redraw its
 * cells.
 */
package hima.app.alpaga.kankoku.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.Switch;

import hima.app.alpaga.kankoku.R;
import hima.app.alpaga.kankoku.tool.GridVocAdapter;

public class VocFragment extends Fragment {


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_voc, container, false);

        Switch tradSelec = v.findViewById(R.id.switchTradSelec);
        Switch tradAll = v.findViewById(R.id.switchTradTout);
        GridView gridView = v.findViewById(R.id.gridViewVoc);

        final GridVocAdapter myGridVocAdapter = new GridVocAdapter(
                getActivity(),
                getResources().getStringArray(R.array.voc),
                getResources().getStringArray(R.array.voc_rom),
                getResources().getStringArray(R.array.voc_trad));

        tradSelec.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Without notifyDataSetChanged, cells already on screen would keep their old
                // display until they were rebound.
                myGridVocAdapter.cacher(isChecked);
                myGridVocAdapter.notifyDataSetChanged();
            }
        });
        tradAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                myGridVocAdapter.cacherTout(isChecked);
                myGridVocAdapter.notifyDataSetChanged();
            }
        });
        gridView.setAdapter(myGridVocAdapter);
        return v;
    }

}
