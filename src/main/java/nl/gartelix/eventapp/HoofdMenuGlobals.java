/*
 * Builds two menus as static lists of MenuItem entries, each pairing a fragment with an icon and a
 * title resource.
 */
package nl.gartelix.eventapp;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import nl.gartelix.eventapp.Introduce.IntroduceFragment;
import nl.gartelix.eventapp.Location.LocatieMenuFragment;
import nl.gartelix.eventapp.MessageBoard.MessageBoardFragment;
import nl.gartelix.eventapp.Model.MenuItem;
import nl.gartelix.eventapp.PhotoGallery.PhotoGallery;
import nl.gartelix.eventapp.Program.TotalProgramFragment;
import nl.gartelix.eventapp.PushMessages.PushFragment;
import nl.gartelix.eventapp.QA.QAFragment;
import nl.gartelix.eventapp.WebView.WebFragment;

public class HoofdMenuGlobals {

    /**
     * The fragments are created once, when the class is first loaded, so each entry reuses the
     * same fragment instance every time the list is read. Copying Arrays.asList into a LinkedList
     * makes the list growable, since the Arrays.asList view has a fixed size.
     */
    public static List<MenuItem> subEventMenu = new LinkedList<>(Arrays.asList(
            new MenuItem(new WebFragment().SetURI(Global.SBAPI_getInfoEvent, R.string.title_about_fragment), R.mipmap.main_informatie, R.string.event_information),
            new MenuItem(new LocatieMenuFragment(), R.mipmap.main_locatie, R.string.location_menu),
            new MenuItem(new TotalProgramFragment().cameFromMain(), R.mipmap.main_agenda, R.string.programme),
            new MenuItem(new PushFragment(), R.mipmap.main_push, R.string.event_updates),
            new MenuItem(new MessageBoardFragment(), R.mipmap.main_shout, R.string.message_board),
            new MenuItem(new IntroduceFragment(), R.drawable.introduceeuitnodigen, R.string.introduce),
            new MenuItem(new PhotoGallery(), R.mipmap.main_camera, R.string.photos),
            new MenuItem(new WebFragment().SetURI(Global.SBAPI_GetVideos, R.string.title_videos_fragment), R.mipmap.main_video, R.string.videos),
            new MenuItem(new QAFragment(), R.mipmap.main_qa, R.string.qa)
            ));


    /**
     * This list is also wrapped in a LinkedList, so entries can be added or removed at run time.
     * It starts with a single message board entry, which is a separate instance from the one in
     * subEventMenu.
     */
    public static List<MenuItem> mainMenuList = new LinkedList<>(Arrays.asList(
            new MenuItem(new MessageBoardFragment(), R.mipmap.main_shout, R.string.ask_or_share)
    ));
}
