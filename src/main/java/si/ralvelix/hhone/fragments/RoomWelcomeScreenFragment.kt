/*
 * Shows a web page in a transparent WebView and lets that page's JavaScript read a room name and
 * passcode from this fragment. newInstance packs the URL, optionally with placeholders filled in,
 * and the room values into the arguments bundle. onCreate reads them back, onViewCreated finds the
 * WebView, and onResume configures it and loads the URL. The host activity is kept as a listener
 * only while attached, and only if it implements the listener interface.
 */
package si.ralvelix.hhone.fragments

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.Fragment

import org.slf4j.Logger
import org.slf4j.LoggerFactory

import si.ralvelix.hhone.R
import si.ralvelix.hhone.utils.appendTag
import si.ralvelix.hhone.utils.buildLog

internal const val TAG = "RoomWelcomeScreenFragment"

internal val logger: Logger = LoggerFactory.getLogger(RoomWelcomeScreenFragment::class.simpleName)

private const val CLIENT_TYPE_PLACEHOLDER = "[CLIENT]"
private const val CLIENT_TYPE = "andtv"

private const val HUBIP_PLACEHOLDER = "[HUBIP]"
private const val REALM_PLACEHOLDER = "[REALM]"

/**
 * Replaces every occurrence of each placeholder, so "[HUBIP]/page?c=[CLIENT]&r=[REALM]" with hubIp
 * "h1" and realm "r1" becomes "h1/page?c=andtv&r=r1". A placeholder that url lacks simply changes
 * nothing.
 */
internal fun substitutePlaceholdersInUrl(url: String, hubIp: String, realm:String): String {
    return url.replace(HUBIP_PLACEHOLDER, hubIp)
              .replace(CLIENT_TYPE_PLACEHOLDER, CLIENT_TYPE)
              .replace(REALM_PLACEHOLDER, realm)
}

// Variable used in JS DOM scope for JS interface
internal const val ANDROID_JS_INTERFACE_NAME = "Android"

internal const val ROOM_NAME_PARAMETER = "ROOM_NAME"
internal const val ROOM_PASSCODE_PARAMETER = "ROOM_PASSCODE"
internal const val URL_PARAMETER = "URL"

/**
 * A simple [Fragment] subclass.
 * Use the [RoomWelcomeScreenFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class RoomWelcomeScreenFragment : Fragment() {
    private var roomName: String? = null
    private var roomPasscode: String? = null
    private var url: String? = null

    private var webView: WebView? = null

    private var listener: OnFragmentInteractionListener? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val tag = appendTag(TAG, "onCreate")
        logger.debug(buildLog(TAG, "onCreate"))

        // Arguments are null when the fragment was made without newInstance, and then the three
        // fields stay null.
        val arguments = arguments
        if (arguments != null) {
            url = arguments.getString(URL_PARAMETER)
            roomName = arguments.getString(ROOM_NAME_PARAMETER)
            roomPasscode = arguments.getString(ROOM_PASSCODE_PARAMETER)
        }

        // The passcode is masked so this log line does not show it.
        logger.debug(buildLog(tag, "url: $url, roomName: $roomName, roomPasscode: ***"))
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        logger.debug(buildLog(TAG, "onCreateView"))
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_room_welcome_screen, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        logger.debug(buildLog(TAG, "onViewCreated"))

        // A transparent background lets the layout behind show through wherever the page does not
        // paint.
        webView = view.findViewById(R.id.webView)
        webView?.setBackgroundColor(Color.TRANSPARENT)
    }

    override fun onResume() {
        super.onResume()
        logger.debug(buildLog(TAG, "onResume"))

        // This setup runs again on every resume, so each return to the foreground reloads the page
        // from url. A WebViewClient keeps navigation inside this WebView.
        webView?.webViewClient = WebViewClient()
        val webSettings = webView?.settings
        webSettings?.javaScriptEnabled = true

        // ANDROID_JS_INTERFACE_NAME is variable used in your JavaScript code
        webView?.addJavascriptInterface(this, ANDROID_JS_INTERFACE_NAME)

        // url must have been given as an argument, or the !! throws here.
        webView?.loadUrl(url!!)

        logger.debug(buildLog(TAG, "onResume DONE!"))
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the interface leaves listener null.
        if (context is OnFragmentInteractionListener) {
            listener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    @JavascriptInterface
    fun getRoomName(): String {
        // Null and empty both come back as an empty string, so the page always receives a string.
        return if (roomName != null && !roomName!!.isEmpty()) roomName!! else ""
    }

    @JavascriptInterface
    fun getPasscode(): String {
        return if (roomPasscode != null && !roomPasscode!!.isEmpty()) roomPasscode!! else ""
    }

    /**
     * Can be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param url               Url loaded in the web view.
         * @param roomName               Room name.
         * @param roomPasscode          Room passcode.
         * @return A new instance of fragment RoomWelcomeScreenFragment.
         */
        @JvmStatic
        fun newInstance(url: String, roomName: String, roomPasscode: String): RoomWelcomeScreenFragment {
            val fragment = RoomWelcomeScreenFragment()
            val args = Bundle()

            // The values travel in the arguments bundle so that onCreate can read them again.
            args.putString(URL_PARAMETER, url)
            args.putString(ROOM_NAME_PARAMETER, roomName)
            args.putString(ROOM_PASSCODE_PARAMETER, roomPasscode)

            fragment.arguments = args
            return fragment
        }

        /**
         * Fills hubIp, realm and the client type into url before building the fragment, so the
         * stored URL argument is already final.
         */
        @JvmStatic
        fun newInstance(url: String, hubIp: String, roomName: String, roomPasscode: String, roomRealm: String): RoomWelcomeScreenFragment {
            val urlFinal = substitutePlaceholdersInUrl(url, hubIp, roomRealm)
            return newInstance(urlFinal, roomName, roomPasscode)
        }
    }
}
