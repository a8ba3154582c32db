/*
 * Gives Gson the full generic list type when it reads the stored history.
 */
package com.smartadserver.android.showcase.adviewer

import com.google.gson.reflect.TypeToken
import com.smartadserver.android.showcase.model.HistoryPlacement

internal class HistoryPlacementListType : TypeToken<ArrayList<HistoryPlacement>>()
