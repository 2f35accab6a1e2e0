/*
 * The live matches tab: a grid of match cards (teams or title, league, LIVE or the start time,
 * commentator), each focusable with the remote. FocusCard is the card used by every tab: a box
 * that draws a yellow border while focused and answers the OK key and a long press.
 */
package com.example.hongtv.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.hongtv.model.Match
import com.example.hongtv.viewmodel.MainViewModel

/**
 * A fixed four-column grid of match cards, or a refresh prompt when there are none.
 */
@Composable
fun LiveMatchesContent(viewModel: MainViewModel, onMatchClick: (Match) -> Unit) {
    // The grid recomposes whenever the view model publishes a new match list.
    val matches by viewModel.matches.collectAsState()
    // An empty list shows a message and a button that calls refreshMatches. The early return keeps
    // the grid out of composition.
    if (matches.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Chưa có trận đấu", color = Color.Gray)
                Button(onClick = { viewModel.refreshMatches() }, modifier = Modifier.padding(top = 12.dp)) { Text("Làm mới") }
            }
        }
        return
    }
    // With four fixed columns, ten matches fill two full rows and a third row of two cards.
    LazyVerticalGrid(
        columns = GridCells.Fixed(4),
        contentPadding = PaddingValues(horizontal = 32.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Cards are keyed by id, so ids must be unique within the list.
        items(matches, key = { it.id }) { match ->
            FocusCard(onClick = { onMatchClick(match) }, modifier = Modifier.height(130.dp)) {
                Column(modifier = Modifier.padding(12.dp)) {
                    // A null league shows empty text, so the card's line layout stays the same.
                    Text(match.leagueName ?: "", color = Color.Cyan, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The "A vs B" form needs both team names. For example, team1 "A" with an
                    // empty team2 shows the title instead.
                    Text(
                        if (match.team1.isNotEmpty() && match.team2.isNotEmpty()) "${match.team1} vs ${match.team2}" else match.title,
                        color = Color.White, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis
                    )
                    // LIVE wins over the start time. A match that is not live and has no time
                    // shows an empty line.
                    Text(
                        if (match.isLive) "LIVE" else match.startTime ?: "",
                        color = if (match.isLive) Color.Red else Color.LightGray, fontWeight = FontWeight.Bold
                    )
                    // The commentator line is added only when the commentator is non-null.
                    match.commentator?.let { Text("BLV: $it", color = Color.Yellow, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                }
            }
        }
    }
}

/**
 * The shared card: a rounded dark box whose border turns yellow while focused. OK and click call
 * onClick, and a long press calls onLongClick when one is given.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FocusCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    content: @Composable () -> Unit
) {
    // The focus flag is per card instance and is updated only by the onFocusChanged callback.
    val focused = remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    // The caller's modifier comes first so its size applies to the whole card. onFocusChanged must
    // sit before combinedClickable, whose focus target it reports on. The border stays 3 dp and
    // turns transparent when unfocused, so focusing never shifts the layout.
    Box(
        modifier = modifier
            .onFocusChanged { focused.value = it.isFocused }
            .border(BorderStroke(3.dp, if (focused.value) Color.Yellow else Color.Transparent), shape)
            .background(Color(0xFF2A2A2A), shape)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
    ) { content() }
}
