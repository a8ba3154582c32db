package com.smartadserver.android.showcase.showcase

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.smartadserver.android.showcase.R
import com.smartadserver.android.showcase.model.ShowcaseCategory
import com.smartadserver.android.showcase.model.ShowcaseConfiguration
import com.smartadserver.android.showcase.showcase.adapter.ShowcaseCategoryListAdapter
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * Fragment hosting the list of ad formats of the Showcase
 */
class ShowcaseFragment : Fragment() {

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var warningTextView: TextView
    private var showcaseConfiguration: ShowcaseConfiguration? = null

    /**
     * Created on first use in onCreateView, because requireContext needs the fragment to be
     * attached.
     */
    private val recyclerViewAdapter by lazy {
        ShowcaseCategoryListAdapter(requireContext(), object: ShowcaseCategoryListAdapter.ItemClickListener{
            override fun onItemClick(itemView: View, position: Int) {

                // Clicks do nothing until a configuration has been loaded. The position indexes
                // categories directly, so it must match the order given to the adapter.
                showcaseConfiguration?.let {showcaseConfiguration ->
                    val myIntent = Intent(context, ShowcasePlacementListActivity::class.java)
                    // Convert an element of the Showcase configuration to its JSON representation, in order to pass it to the ShowcasePlacementListActivity
                    myIntent.putExtra("category", GsonBuilder().create().toJson(showcaseConfiguration.categories[position]))
                    startActivity(myIntent)
                }

            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Obtain the view from its XML file
        val view = inflater.inflate(R.layout.fragment_showcase, container, false)

        // Setup of the RecyclerView
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        // The column count is fixed when the view is created, so after a rotation the grid only
        // changes if the view is created again.
        val numberOfColumn = if(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) 4 else 2
        val layoutManager = GridLayoutManager(context, numberOfColumn)
        layoutManager.spanSizeLookup = object: GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // The first item fills a full row, and every other item takes one column.
                return if (position == 0) numberOfColumn else 1
            }
        }
        recyclerView.layoutManager = layoutManager

        // Setup of the RecyclerView item decorator to apply a margin between grid items
        recyclerView.addItemDecoration(object: RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                val margin = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 10f,
                    resources.displayMetrics
                ).toInt()
                val position = parent.getChildLayoutPosition(view)
                // Position 0 spans the whole row, so it gets no offsets, and column numbering
                // starts from position 1.
                if (position > 0) {
                    val column = (position - 1) % numberOfColumn
                    outRect.bottom = margin
                    // Splits the margin so every item gets the same width. Example with 2 columns
                    // and a margin of 10: column 0 gets left 10 and right 5, column 1 gets left 5
                    // and right 10, so the outer edges get 10 and each gap between items also gets
                    // 10.
                    outRect.left = margin - column * margin / numberOfColumn
                    outRect.right = (column + 1) * margin / numberOfColumn
                }
            }
        })
        recyclerView.adapter = recyclerViewAdapter

        // Setup the pull-to-refresh
        swipeRefreshLayout = view as SwipeRefreshLayout
        swipeRefreshLayout.setOnRefreshListener {
            fetchConfiguration()
        }

        // View to display to the user in case of error
        warningTextView = view.findViewById(R.id.warningTextView)

        // Trigger the fetch ot the configuration from the backend
        fetchConfiguration()

        return view
    }

    override fun onResume() {
        super.onResume()

        // Send screenview event to Firebase Analytics
        val analytics = FirebaseAnalytics.getInstance(requireContext())
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, Bundle().apply {
            putString(FirebaseAnalytics.Param.SCREEN_NAME, "ShowcaseMainList")
            putString(FirebaseAnalytics.Param.SCREEN_CLASS, "ShowcaseFragment")
        })

    }

    /**
     * Fetch the Showcase configuration from the server, parse the JSON answer, and
     * call [setConfigurationAndTriggerRecyclerView] with the result.
     * In case of error, call [loadShowcaseConfiguration] to load the fallback configuration from SharedPreferences
     */
    private fun fetchConfiguration() {
        // A new client is created for every fetch, including each pull-to-refresh.
        val client = OkHttpClient()
        val request: Request = Request.Builder()
            .url("https://cdn.example/sdk/showcase/v2.1/showcaseunits.json")
            .build()

        // Call the OkHttp library to perform an async call to the URL
        client.newCall(request).enqueue(object: Callback{
            // Function called in case of error
            private fun handleFailure() {
                // Load the fallback configuration if possible
                loadShowcaseConfiguration()

                // OkHttp callbacks run off the main thread, so view changes are posted to the
                // view's thread.
                swipeRefreshLayout.post {
                    swipeRefreshLayout.isRefreshing = false

                    // A configuration that is already held, or one loaded from the fallback, keeps
                    // the warning hidden.
                    if (showcaseConfiguration == null) warningTextView.visibility = View.VISIBLE
                }
            }
            // Function called in case of error. See handleFailure
            override fun onFailure(call: Call, e: IOException) {
                handleFailure()
            }
            // Function called in case of successful GET request (but this does not mean that the configuration is valid)
            override fun onResponse(call: Call, response: Response) {
                // With no body, neither parsing nor the fallback runs. The flags below then only
                // reflect whatever configuration is already held.
                response.body?.let {httpResponseBody ->
                    val listShowcaseCategoryType = object : TypeToken<List<ShowcaseCategory>>() {}.type
                    try {
                        // Any parse or save error, including a configuration that cannot be used,
                        // is caught below and handled like a network failure. The response body
                        // can only be read once.
                        val listShowcaseCategories = Gson().fromJson<List<ShowcaseCategory>>(httpResponseBody.string(), listShowcaseCategoryType)

                        val showcaseConfiguration = ShowcaseConfiguration(listShowcaseCategories)

                        // Save the JSON representation of this new configuration to SharedPreferences
                        context?.let {context ->
                            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
                            sharedPreferences.edit {
                                putString("ShowcaseConfig", GsonBuilder().create().toJson(showcaseConfiguration))
                            }
                        }

                        // The configuration is stored in SharedPreferences before it is shown, so
                        // a later failure can fall back to it.
                        setConfigurationAndTriggerRecyclerView(showcaseConfiguration)
                    } catch (e: Exception) {
                        handleFailure()
                    }
                }

                // This also runs after handleFailure, so the spinner is stopped twice. The warning
                // stays hidden only while some configuration, new or from the fallback, is held.
                swipeRefreshLayout.post {
                    swipeRefreshLayout.isRefreshing = false
                    warningTextView.visibility = if (showcaseConfiguration != null) View.GONE else View.VISIBLE
                }

            }
        })


    }

    /**
     * Load the fallback Showcase configuration from the JSON data contained in SharedPreferences (if it exists),
     * and call [setConfigurationAndTriggerRecyclerView] with the result
     */
    private fun loadShowcaseConfiguration() {
        // Returns null when the fragment is detached or nothing has been saved yet. In both cases
        // the call does nothing.
        val showcaseConfigString = context?.let {context ->
            PreferenceManager.getDefaultSharedPreferences(context).getString("ShowcaseConfig", null)
        }

        showcaseConfigString?.let {
            val showcaseConfigType = object: TypeToken<ShowcaseConfiguration>() {}.type
            // A malformed saved string makes Gson throw here. When this is called from inside the
            // try in onResponse, that exception is not caught there.
            setConfigurationAndTriggerRecyclerView(Gson().fromJson(showcaseConfigString, showcaseConfigType))
        }
    }

    /**
     * Set the given [showcaseConfig] as the new Showcase configuration and update
     * accordingly the [recyclerViewAdapter]
     */
    private fun setConfigurationAndTriggerRecyclerView(showcaseConfig: ShowcaseConfiguration) {
        // Set the new configuration
        showcaseConfiguration = showcaseConfig

        // Update the adapter containing its category
        recyclerViewAdapter.categories = showcaseConfig.categories

        // Notify the adapter that the dataset has been changed (different thread -> Handler required)
        context?.let {context ->
            Handler(context.mainLooper).post {
                recyclerViewAdapter.notifyDataSetChanged()
            }
        }
    }
}
