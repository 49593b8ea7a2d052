/*
 * Lists the available scenes in a child ListFragment. The add button opens EditSceneActivity with
 * no scene, and a clicked scene opens it with that scene as an extra. The list is reloaded from
 * AdapterSDK and checked with HubVerifier on every onResume, so changes made in the edit screen
 * appear when the user comes back.
 */
package pl.solrora.yoodafeedback.core.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solmeno.data.Scene;
import com.solmeno.id.BaseActivity;

import java.util.ArrayList;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.AdapterSDK;
import pl.solrora.yoodafeedback.core.HubVerifier;
import pl.solrora.yoodafeedback.core.ListFragment;
import pl.solrora.yoodafeedback.core.ListFragmentInteractionListener;
import pl.solrora.yoodafeedback.core.ListViewAdapter;
import pl.solrora.yoodafeedback.core.scene.EditSceneActivity;

public class ScenesFragment extends Fragment implements ListFragmentInteractionListener {

    private ArrayList<Scene> scenes = new ArrayList<>();
    private View submenuView;

    public ScenesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_scenes, container, false);
        submenuView = v.findViewById(R.id.fragment_scenes_submenu);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Attached on each resume. If the activity's host check fails, the add button does
        // nothing.
        getView().findViewById(R.id.fragment_scenes_add_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!((BaseActivity) getActivity()).checkActiveHostBox()) return;
                startActivity(new Intent(getContext(), EditSceneActivity.class));
            }
        });

        // The list is reloaded after each return to this screen, not only the first time.
        refreshSceneList();
    }

    private void refreshSceneList() {
        AdapterSDK adapter = AdapterSDK.getInstance();
        scenes = adapter.getSceneList();
        // Scenes are passed to HubVerifier with the host list before they are listed.
        HubVerifier.verifyScenes(adapter.getHostList(),scenes);
        // This overload takes a list layout as well as the scene item layout.
        ListFragment listFragment = ListFragment.newInstance(1, scenes, R.layout.fragment_list, R.layout.fragment_list_scene_item_dark);

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace swaps out the previous list, so repeated resumes do not stack lists in the
        // container.
        fragmentTransaction.replace(R.id.fragment_scenes_list_fragment_container, listFragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onListItemClick(Object object, ListViewAdapter.ItemView view) {
        // Only Scene objects open the editor. Other objects are ignored.
        if (object instanceof Scene) {
            final Intent intent = new Intent(getContext(), EditSceneActivity.class);
            intent.putExtra("scene", ((Scene) object));
            startActivity(intent);
        }
    }
}
