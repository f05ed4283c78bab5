package com.sytetix.android.ui.interapp.actions.actionlisteners;

import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.interapp.actions.ChatActionInfo;

import java.util.List;

/**
 * <p>This strategy assumes login has completed and the network is ready.</p>
 */
public interface ChatStrategyListener extends ActionStrategyListener {

    /**
     * Login is done and the network ready when this runs; usersToChatWith holds the resolved
     * directory entries for the chat.
     */
    void onChatStrategyAction(ChatActionInfo chatActionInfo, List<DirectoryNode> usersToChatWith);
}
