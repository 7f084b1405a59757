package com.garlevex.android.coregame;

/**
 * A game portal (leaderboards, achievements, sign-in). The game sets one in mGamePortal; when
 * none is set, GameBase and GameRenderer skip every portal call.
 */
public abstract class GamePortalBase {
	public abstract void InitGamePortal(boolean enable, GameBase game);
	public abstract void Enable(boolean enable);
	public abstract void SignIn();
	public abstract void SetAppData(String app_name, String app_key, String app_secret, String app_id);
	public abstract void LaunchDashboard();
	public abstract void LaunchDashboardWithLeaderboard(String leaderboard_id);
	public abstract void SubmitScoreWithString(String leaderboard_id, int score, String score_text);
	public abstract void UnlockAchievement(String achievement_id);
}
