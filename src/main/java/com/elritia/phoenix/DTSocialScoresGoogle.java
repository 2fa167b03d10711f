/*
 * Keeps per-player local records of achievement progress and best leaderboard scores and
 * reconciles them with Google Play Games services through the GoogleApiClient that the
 * social-services object supplies. The constructor reloads both local maps from app-private files
 * named by the current player ID, and every local change is written back by serializing the whole
 * map. A successful sign-in starts two asynchronous syncs. The achievement load fills the
 * server-side cache and pushes any local progress that is further ahead. The leaderboard metadata
 * load requests the player-centred scores of each board and either caches the rank or resubmits a
 * better local best, which then triggers a reload.
 */
package com.elritia.phoenix;

import android.content.ContextWrapper;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * The getters read only the in-memory caches, so they return 0 progress or rank -1 until the
 * asynchronous loads have filled them; the setters update the local copy first and talk to the
 * server only while signed in.
 */
public final class DTSocialScoresGoogle extends DTSocialScores
{
	private DMSocialServicesGoogle mDMSocialServices = null;
	/**
	 * Achievement progress as last reported by the server, keyed by achievement ID; it is not
	 * persisted, and entries with default values are created here for IDs the server has not
	 * reported yet.
	 */
	private HashMap<String, AchievementProgress> mAchievements = null;
	private HashMap<String, LeaderboardRank> mLeaderboards = null;
	/**
	 * Achievement progress kept on the device and serialized to the "GPSAchievement_" file of the
	 * current player; it survives restarts and offline play.
	 */
	private HashMap<String, AchievementProgress> mLocalAchievements = null;
	/**
	 * Best score per leaderboard ID seen on this device, serialized to the "GPSScores_" file; a
	 * value is replaced only by a strictly higher score.
	 */
	private HashMap<String, Long> mLocalLeaderboards = null;
	/**
	 * Leaderboard IDs whose local best has already been resubmitted during the current sync;
	 * syncScores empties it, and mLoadScores uses add() as a once-per-sync guard.
	 */
	private HashSet<String> mResubmittedLeaderboards = new HashSet<String>();

	public DTSocialScoresGoogle(DMSocialServicesGoogle dmSocialServices)
	{
		mDMSocialServices = dmSocialServices;
		mAchievements = new HashMap<String, AchievementProgress>();
		mLeaderboards = new HashMap<String, LeaderboardRank>();
		mLocalAchievements = new HashMap<String, AchievementProgress>();
		mLocalLeaderboards = new HashMap<String, Long>();
		
		mLocalLeaderboards = new HashMap<String, Long>();

		try
		{
			// The file name depends on the player ID at construction time, so a later player
			// change reads nothing new here and only onSignInSucceeded resets the maps.
			String filename = "GPSScores_" + mDMSocialServices.getScoringCurrentPlayerID();
			try (FileInputStream file = DCCore.getInstance().getApplication().openFileInput(filename);
				ObjectInputStream objectStream = new ObjectInputStream(file))
			{
				// A missing file, a stream that cannot be read or a wrong type lands in the empty
				// catch, and the freshly created empty map stays in place.
				mLocalLeaderboards = (HashMap<String, Long>)objectStream.readObject();
			}
		}
		catch (Exception e) 
		{ 
		}

		mLocalAchievements = new HashMap<String, AchievementProgress>();

		try
		{
			String filename = "GPSAchievement_" + mDMSocialServices.getScoringCurrentPlayerID();
			try (FileInputStream file = DCCore.getInstance().getApplication().openFileInput(filename);
				ObjectInputStream objectStream = new ObjectInputStream(file))
			{
				mLocalAchievements = (HashMap<String, AchievementProgress>)objectStream.readObject();
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Call after the services report a sign-in, because both syncs need a client; without it only
	 * local data is available.
	 */
	public final void onSignInSucceeded()
	{
		if(true == mDMSocialServices.isScoringSignedIn())
		{
			String lastPlayerID = mDMSocialServices.getScoringLastPlayerID();
			
			// The maps are dropped only when a previous player ID exists and differs from the
			// current one, so progress made before any sign-in, with an empty last ID, is kept and
			// later pushed to the new account.
			if(false == lastPlayerID.isEmpty()
			&& 0 != lastPlayerID.compareTo(mDMSocialServices.getScoringCurrentPlayerID()))
			{
				mLocalAchievements = new HashMap<String, AchievementProgress>();
				mLocalLeaderboards = new HashMap<String, Long>();				
			}

			// Both calls only start asynchronous loads, and the caches fill later in
			// mLoadAchievements and mLoadScores.
			syncAchievements();
			syncScores();
		}
	}

	//
	// Achievemnts functions.
	//
	public final void showAchievements()
	{
		if(true == mDMSocialServices.isScoringSignedIn())
		{
			GoogleApiClient apiClient = mDMSocialServices.getClient();
			
			if(apiClient != null)
			{
				Intent intent = Games.Achievements.getAchievementsIntent(apiClient);
				
				if(intent != null)
				{
					DCCore.getInstance().getActivity().startActivityForResult(intent, 9002);
				}
			}
		}
	}

	/**
	 * Returns the server-side progress as a whole percentage, truncated: 3 of 10 steps gives 30
	 * and 2 of 3 gives 66. An ID the server has not reported gives 0.
	 */
	public final int getAchievementProgress(String id)
	{
		int retVal = 0;
		
		AchievementProgress achievementProgress = mAchievements.get(id);
		
		if(null != achievementProgress)
		{
			retVal = (achievementProgress.mCurrentStep * 100)/achievementProgress.mTotalStep;
		}
		
		return retVal;
	}

	/**
	 * Forces the achievement to full steps locally and in the server cache, and sends an unlock
	 * only when it was not already complete locally and a signed-in client exists.
	 */
	public final void completeAchievement(String id)
	{
		GoogleApiClient apiClient = (true == mDMSocialServices.isScoringSignedIn()) ? mDMSocialServices.getClient() : null;
		
		AchievementProgress localAcheivementProgress = mLocalAchievements.get(id);
		AchievementProgress googleAcheivementProgress = mAchievements.get(id);

		boolean localModified = false;

		// The new local entry counts as a change, so the method saves the map even when the
		// achievement turns out to be complete already.
		if(null == localAcheivementProgress)
		{
			localAcheivementProgress = new AchievementProgress();
			mLocalAchievements.put(id, localAcheivementProgress);
			localModified = true;
		}

		// With no server data, a placeholder of 0 of 100 incremental steps is assumed, so the
		// local entry is reset to that shape just below.
		if(null == googleAcheivementProgress)
		{
			// Fill out the new entry with defaults and add it to the list.
			googleAcheivementProgress = new AchievementProgress();
			googleAcheivementProgress.mCurrentStep = 0;
			googleAcheivementProgress.mTotalStep = 100;
			googleAcheivementProgress.mType = Achievement.TYPE_INCREMENTAL;
			mAchievements.put(id, googleAcheivementProgress);
		}

		// The local entry is always overwritten with the server copy before the change is applied,
		// so steps are counted from the server's state, not from stale local steps.
		if(localAcheivementProgress.mType != googleAcheivementProgress.mType
		|| localAcheivementProgress.mCurrentStep != googleAcheivementProgress.mCurrentStep
		|| localAcheivementProgress.mTotalStep != googleAcheivementProgress.mTotalStep)
		{
			localAcheivementProgress.mType = googleAcheivementProgress.mType;
			localAcheivementProgress.mCurrentStep = googleAcheivementProgress.mCurrentStep;
			localAcheivementProgress.mTotalStep = googleAcheivementProgress.mTotalStep;
			localModified = true;
		}

		if(localAcheivementProgress.mCurrentStep != localAcheivementProgress.mTotalStep)
		{
			// Completion is recorded locally even while offline, and the unlock reaches the server
			// on the next sync through the local-ahead check in mLoadAchievements.
			localAcheivementProgress.mCurrentStep = googleAcheivementProgress.mCurrentStep = localAcheivementProgress.mTotalStep;
			localModified = true;
			
			// Commit the completed achievement.
			if(null != apiClient)
			{
				Games.Achievements.unlockImmediate(apiClient, id);
			}
		}

		// Save the local achievements, if there was a change to the achievement.
		if(true == localModified)
		{
			saveLocalAchievements();
		}
	}

	/**
	 * Maps a percentage onto the achievement's step count. Standard achievements unlock only at
	 * 100 or more, and incremental ones only move forward: progress lower than the current steps
	 * changes nothing.
	 */
	public final void setAchievementProgress(String id, int progress)
	{
		GoogleApiClient apiClient = (true == mDMSocialServices.isScoringSignedIn()) ? mDMSocialServices.getClient() : null;
 
		AchievementProgress localAcheivementProgress = mLocalAchievements.get(id);
		AchievementProgress googleAcheivementProgress = mAchievements.get(id);

		boolean localModified = false;

		if(null == localAcheivementProgress)
		{
			localAcheivementProgress = new AchievementProgress();
			mLocalAchievements.put(id, localAcheivementProgress);
			localModified = true;
		}

		if(null == googleAcheivementProgress)
		{
			// Fill out the new entry with defaults and add it to the list.
			googleAcheivementProgress = new AchievementProgress();
			googleAcheivementProgress.mCurrentStep = 0;
			googleAcheivementProgress.mTotalStep = 100;
			googleAcheivementProgress.mType = Achievement.TYPE_INCREMENTAL;
			mAchievements.put(id, googleAcheivementProgress);
		}

		if(localAcheivementProgress.mType != googleAcheivementProgress.mType
		|| localAcheivementProgress.mCurrentStep != googleAcheivementProgress.mCurrentStep
		|| localAcheivementProgress.mTotalStep != googleAcheivementProgress.mTotalStep)
		{
			localAcheivementProgress.mType = googleAcheivementProgress.mType;
			localAcheivementProgress.mCurrentStep = googleAcheivementProgress.mCurrentStep;
			localAcheivementProgress.mTotalStep = googleAcheivementProgress.mTotalStep;
			localModified = true;
		}

		// For a standard achievement any progress below 100 is ignored, so partial progress is
		// never stored for it.
		if(Achievement.TYPE_STANDARD == localAcheivementProgress.mType)
		{
			if(progress >= 100)
			{
				// Set complete.
				localAcheivementProgress.mCurrentStep = googleAcheivementProgress.mCurrentStep = localAcheivementProgress.mTotalStep;
				localModified = true;
				
				// Commit the completed achievement.
				if(null != apiClient)
				{
					Games.Achievements.unlockImmediate(apiClient, id);
				}
			}
		}
		else
		{
			// Increment steps.
			int increment = (localAcheivementProgress.mTotalStep * progress) / 100;
			
			// Example: 10 total steps, 3 current and progress 55 give increment 10*55/100 = 5 and
			// incrStep 2, so the entry becomes 5 of 10 and the server is incremented by 2.
			int incrStep = increment - localAcheivementProgress.mCurrentStep;
			if(incrStep > 0)
			{
				// Clamping at the total keeps the local entry from passing completion, although
				// the server increment still sends the unclamped incrStep.
				localAcheivementProgress.mCurrentStep = googleAcheivementProgress.mCurrentStep = Math.min(localAcheivementProgress.mCurrentStep + incrStep, localAcheivementProgress.mTotalStep);
				localModified = true;
				
				// Commit the increments.
				if(null != apiClient)
				{
					Games.Achievements.incrementImmediate(apiClient, id, incrStep);
				}
			}
		}

		// Save the local achievements, if there was a change to the achievement.
		if(true == localModified)
		{
			saveLocalAchievements();
		}
	}

	/**
	 * Needs only a client, not a sign-in check; the result arrives in mLoadAchievements.
	 */
	public final void syncAchievements()
	{
		GoogleApiClient apiClient = mDMSocialServices.getClient();
		
		if(null != apiClient)
		{
			Games.Achievements.load(apiClient).setResultCallback(mLoadAchievements);
		}
	}
	
	//
	// Leaderboard functions.
	//
	public final void showLeaderboards()
	{
		if(true == mDMSocialServices.isScoringSignedIn())
		{
			GoogleApiClient apiClient = mDMSocialServices.getClient();
			
			if(apiClient != null)
			{
				Intent intent = Games.Leaderboards.getAllLeaderboardsIntent(apiClient);
				
				if(intent != null)
				{
					DCCore.getInstance().getActivity().startActivityForResult(intent, 9002);
				}
			}
		}
	}

	public final void showLeaderboard(String id)
	{
		if(true == mDMSocialServices.isScoringSignedIn())
		{
			GoogleApiClient apiClient = mDMSocialServices.getClient();
			
			if(apiClient != null)
			{
				Intent intent = Games.Leaderboards.getLeaderboardIntent(apiClient, id);
				
				if(intent != null)
				{
					DCCore.getInstance().getActivity().startActivityForResult(intent, 9002);
				}
			}
		}
	}

	/**
	 * Returns -1 when no rank has been cached for the board, the same value the sync stores when
	 * the player has no score there.
	 */
	public final long getLeaderboardRank(String id)
	{
		long retVal = -1;
		
		LeaderboardRank leaderboardRank = mLeaderboards.get(id);
		if(null != leaderboardRank)
		{
			retVal = leaderboardRank.mRank;
		}
		
		return retVal;
	}

	/**
	 * Prefers the server-cached score and falls back to the local best, so offline play still
	 * reports a score; an unknown board gives 0.
	 */
	public final long getLeaderboardScore(String id)
	{
		long retVal = 0;
		
		LeaderboardRank leaderboardRank = mLeaderboards.get(id);
		if(null != leaderboardRank)
		{
			retVal = leaderboardRank.mScore;
		}
		else
		{
			Long score = mLocalLeaderboards.get(id);
			if(null != score)
			{
				retVal = score;
			}
		}
		
		return retVal;
	}

	/**
	 * The local best is updated only for a strictly higher score, but every score is still sent to
	 * the server when signed in, and a successful submit reloads the board through mSubmitScore.
	 */
	public final void submitLeaderboardScore(String id, long score)
	{
		Long bestScore = mLocalLeaderboards.get(id);
		if(null == bestScore || score > bestScore)
		{
			mLocalLeaderboards.put(id, score);

			saveLocalLeaderboardScores();
		}

		if(true == mDMSocialServices.isScoringSignedIn())
		{
			GoogleApiClient apiClient = mDMSocialServices.getClient();
			
			if(null != apiClient)
			{
				Games.Leaderboards.submitScoreImmediate(apiClient, id, score).setResultCallback(mSubmitScore);
			}
		}
	}

	/**
	 * Fetches the top of a board and reports it to nativeLeaderboardTableCallback under requestID.
	 * Nothing is reported when not signed in or when there is no client.
	 */
	public final void getLeaderboardTable(String id, final int requestID, int limitStart, int limitLength)
	{
		if(true == mDMSocialServices.isScoringSignedIn())
		{
			GoogleApiClient apiClient = mDMSocialServices.getClient();
			
			if(null != apiClient)
			{
				// Example: a limitLength of 40 asks for 25 entries, and 10 asks for 10.
				int maxResults = Math.min(limitLength, 25); // Cap the number of requested results.
				
				Games.Leaderboards.loadTopScores(apiClient, id, maxResults).setResultCallback(new ResultCallback<Leaderboards.LoadScoresResult>()
				{
					@Override
					public final void onResult(Leaderboards.LoadScoresResult result)
					{
						if(result.getStatus().isSuccess())
						{
							LeaderboardScoreBuffer leaderboardScoreBuffer = result.getScores();
							
							// The three arrays are parallel, so index i holds the name, rank and
							// raw score of the same entry.
							final int scoreCount = leaderboardScoreBuffer.getCount();
							
							String[] userNames = new String[scoreCount];
							long[] ranks = new long[scoreCount];
							long[] scores = new long[scoreCount];

							for (int i = 0; i < scoreCount; i++) 
							{
								LeaderboardScore s = leaderboardScoreBuffer.get(i);
								userNames[i] = s.getScoreHolderDisplayName();
								ranks[i] = s.getRank();
								scores[i] = s.getRawScore();
							}
							// The buffer is released only after all values have been copied into
							// plain arrays, since the entries are read from it.
							leaderboardScoreBuffer.release();
							
							nativeLeaderboardTableCallback(requestID, userNames, ranks, scores);
						} 
						else
						{
							// A failed load reports null for all three arrays, so the receiver
							// must handle that case.
							nativeLeaderboardTableCallback(requestID, null, null, null);
						}
					}
				});
			}
		}
	}

	/**
	 * Clearing the guard set first lets each board have one resubmission of the local best per
	 * sync; the chain continues in mLoadLeaderboardMetadata.
	 */
	public final void syncScores()
	{
		GoogleApiClient apiClient = mDMSocialServices.getClient();

		if(null != apiClient)
		{
			mResubmittedLeaderboards.clear();
			Games.Leaderboards.loadLeaderboardMetadata(apiClient).setResultCallback(mLoadLeaderboardMetadata);
		}
	}

	/**
	 * Rebuilds the server cache from the loaded achievements, then pushes local progress wherever
	 * it is ahead of the server or missing from the server list.
	 */
	private ResultCallback<Achievements.LoadAchievementsResult> mLoadAchievements = new ResultCallback<Achievements.LoadAchievementsResult>()
	{
		public final void onResult(Achievements.LoadAchievementsResult result)
		{
			if(result.getStatus().isSuccess())
			{
				AchievementBuffer achievementList = result.getAchievements();

				for(int i = 0; i < achievementList.getCount(); i++)
				{
					Achievement achievement = achievementList.get(i);

					AchievementProgress achievementProgress = new AchievementProgress();

					achievementProgress.mType = achievement.getType();

					if(achievementProgress.mType == Achievement.TYPE_STANDARD)
					{
						// Standard achievements are stored as 0 or 1 of 1 steps so that they can
						// be compared by ratio with incremental ones.
						achievementProgress.mCurrentStep = (achievement.getState() == Achievement.STATE_UNLOCKED) ? 1 : 0;
						achievementProgress.mTotalStep = 1;
					}
					else
					{
						achievementProgress.mCurrentStep = achievement.getCurrentSteps();
						achievementProgress.mTotalStep = achievement.getTotalSteps();
					}

					String achievementID = achievement.getAchievementId();
					
					mAchievements.put(achievementID, achievementProgress);

					AchievementProgress localAchievementProgress = mLocalAchievements.get(achievementID);
					
					if(null != localAchievementProgress)
					{
						// If local progress is closer to being completed than google progress, then vote local progress.
						float localRatio = (localAchievementProgress.mCurrentStep * 1.0f)/(localAchievementProgress.mTotalStep * 1.0f);
						float googleRatio = (achievementProgress.mCurrentStep * 1.0f)/(achievementProgress.mTotalStep * 1.0f);
						
						// Only strictly greater local progress is pushed; equal or lower local
						// progress leaves both entries untouched until an explicit set or complete
						// call.
						if(localRatio > googleRatio)
						{
							// The highest percentage that setAchievementProgress maps back to no more than the local steps.
							int percentProgress = ((localAchievementProgress.mCurrentStep + 1) * 100 - 1)/localAchievementProgress.mTotalStep;
							setAchievementProgress(achievementID, percentProgress);
						}
					}
					else
					{
						// An achievement seen for the first time adopts the server's progress as
						// its local copy, and the map is saved once for each such achievement.
						mLocalAchievements.put(achievementID, achievementProgress);
						saveLocalAchievements();
					}
				}
				achievementList.release();

				// Reconcile the local achievements with the google achievements.
				for(Map.Entry<String, AchievementProgress> entry : mLocalAchievements.entrySet())
				{
					// Only entries that the server list did not contain are handled here; the ones
					// it did contain were reconciled in the loop above.
					String achievementID = entry.getKey();
					AchievementProgress localAchievementProgress = entry.getValue();

					AchievementProgress googleAchievementProgress = mAchievements.get(achievementID);
					
					if(googleAchievementProgress == null)
					{
						// setAchievementProgress then replaces the entry with the default of 0 of
						// 100 steps, so local 3 of 7 gives 42 and becomes 42 of 100 steps.
						int percentProgress = (localAchievementProgress.mCurrentStep * 100)/localAchievementProgress.mTotalStep;
						setAchievementProgress(achievementID, percentProgress);
					}
				}
			}
		}
	};

	/**
	 * Requests the player-centred scores of every board in the metadata, one asynchronous load per
	 * board, each answered by mLoadScores.
	 */
	private ResultCallback<Leaderboards.LeaderboardMetadataResult> mLoadLeaderboardMetadata = new ResultCallback<Leaderboards.LeaderboardMetadataResult>()
	{
		public final void onResult(Leaderboards.LeaderboardMetadataResult result)
		{
			if(true == mDMSocialServices.isScoringSignedIn())
			{
				final GoogleApiClient apiClient = mDMSocialServices.getClient();
				
				if(null != apiClient && result.getStatus().isSuccess())
				{
					LeaderboardBuffer leaderboards = result.getLeaderboards();
	
					int leaderboardCount = leaderboards.getCount();
	
					for(int i = 0; i < leaderboardCount; i++)
					{
						Leaderboard leaderboard = leaderboards.get(i);
						// Only the board ID is read from each entry before the buffer is released.
						Games.Leaderboards.loadPlayerCenteredScores(apiClient, leaderboard.getLeaderboardId()).setResultCallback(mLoadScores);
					}
					leaderboards.release();
				}
			}
		}
	};

	/**
	 * Handles the player-centred scores of one board by caching the player's rank and score or by
	 * resubmitting the local best.
	 */
	private ResultCallback<Leaderboards.LoadScoresResult> mLoadScores = new ResultCallback<Leaderboards.LoadScoresResult>()
	{
		public final void onResult(Leaderboards.LoadScoresResult result)
		{
			if(result.getStatus().isSuccess())
			{
				LeaderboardScoreBuffer scores = result.getScores();

				Leaderboard leaderboard = result.getLeaderboard();
				String leaderboardID = leaderboard.getLeaderboardId();
				
				Long localScore = mLocalLeaderboards.get(leaderboardID);
				
				// An empty result means the player has no score on this board: a local best is
				// submitted, otherwise a rank of -1 with score 0 is cached.
				if(scores.getCount() == 0)
				{
					if(null != localScore)
					{
						submitLeaderboardScore(leaderboardID, localScore.longValue());
					}
					else
					{
						LeaderboardRank leaderboardRank = new LeaderboardRank();
						leaderboardRank.mRank = -1;
						leaderboardRank.mScore = 0;
						mLeaderboards.put(leaderboard.getLeaderboardId(), leaderboardRank);
					}
				}
				else
				{
					// Only the first entry is checked, and it is used only if it belongs to the
					// current player.
					LeaderboardScore score = scores.get(0);

					String userID = score.getScoreHolder().getPlayerId();

					// Only use the returned score if it belongs to the current player.
					if(userID.equals(mDMSocialServices.getScoringCurrentPlayerID()) == true)
					{
						// Higher scores are better. If the server holds less than the local best,
						// the local best is resubmitted once per sync, and mSubmitScore reloads the
						// board so the rank is updated after that round trip.
						if(null != localScore && score.getRawScore() < localScore && mResubmittedLeaderboards.add(leaderboardID))
						{
							// The local score is better than the one in google. Send it up.
							submitLeaderboardScore(leaderboardID, localScore.longValue());
						}
						else
						{							
							// The server score is copied locally only when no local value exists;
							// a higher local value is never overwritten here.
							if(null == localScore)
							{
								mLocalLeaderboards.put(leaderboardID, score.getRawScore());
								saveLocalLeaderboardScores();
							}
							
							LeaderboardRank leaderboardRank = null;
							
							// An existing rank object is updated in place, so earlier reads
							// through the map see the new values.
							if(mLeaderboards.containsKey(leaderboardID) == true)
							{
								leaderboardRank = mLeaderboards.get(leaderboardID);
							}
							else
							{
								leaderboardRank = new LeaderboardRank();
								mLeaderboards.put(leaderboard.getLeaderboardId(), leaderboardRank);
							}
							
							leaderboardRank.mRank = score.getRank();
							leaderboardRank.mScore = score.getRawScore();
						}
					}
					else 
					{
						// When the first entry belongs to another player, this board is treated
						// like an empty result.
						if(null != localScore)
						{
							submitLeaderboardScore(leaderboardID, localScore.longValue());
						}
						else
						{
							LeaderboardRank leaderboardRank = new LeaderboardRank();
							leaderboardRank.mRank = -1;
							leaderboardRank.mScore = 0;
							mLeaderboards.put(leaderboard.getLeaderboardId(), leaderboardRank);
						}
					}
				}
				// Released after all reads, including the calls that submit scores.
				scores.release();
			}
		}
	};

	/**
	 * After a successful submit, reloads the same board so that mLoadScores caches the new rank; a
	 * failed submit leaves the cache as it is.
	 */
	private ResultCallback<Leaderboards.SubmitScoreResult> mSubmitScore = new ResultCallback<Leaderboards.SubmitScoreResult>()
	{
		public final void onResult(Leaderboards.SubmitScoreResult result)
		{
			// Once the score has been submitted, the leaderboard needs to be refreshed in order to display the new rank.
			if(result.getStatus().isSuccess())
			{
				GoogleApiClient apiClient = mDMSocialServices.getClient();
				
				if(null != apiClient)
				{
					// The reload goes back through mLoadScores, which resubmits a local best at
					// most once per sync, so a server keeping a lower score ends the round trips.
					Games.Leaderboards.loadPlayerCenteredScores(apiClient, result.getScoreData().getLeaderboardId(), true).setResultCallback(mLoadScores);
				}
			}
		}
	};
	
	/**
	 * Writes the whole local achievement map to the current player's file, replacing earlier
	 * contents. Any I/O or serialization error is swallowed, so the in-memory data stays ahead of
	 * the file until the next successful save.
	 */
	private void saveLocalAchievements()
	{
		try
		{
			String filename = "GPSAchievement_" + mDMSocialServices.getScoringCurrentPlayerID();
			FileOutputStream file = DCCore.getInstance().getApplication().openFileOutput(filename, ContextWrapper.MODE_PRIVATE);
			ObjectOutputStream outputStream = new ObjectOutputStream(file);
			outputStream.writeObject(mLocalAchievements);

			outputStream.close();
			file.close();
		}
		catch (Exception e) 
		{
		}
	}

	/**
	 * Writes the whole local score map to the current player's file in the same way, with errors
	 * swallowed.
	 */
	private void saveLocalLeaderboardScores()
	{
		try
		{
			String filename = "GPSScores_" + mDMSocialServices.getScoringCurrentPlayerID();
			FileOutputStream file = DCCore.getInstance().getApplication().openFileOutput(filename, ContextWrapper.MODE_PRIVATE);
			ObjectOutputStream outputStream = new ObjectOutputStream(file);
			outputStream.writeObject(mLocalLeaderboards);
			
			outputStream.close();
			file.close();
		}
		catch (Exception e) 
		{
		}
	}

	/**
	 * Cached rank and score of the current player on one board; its defaults match the values
	 * getLeaderboardRank and getLeaderboardScore return for an unknown board.
	 */
	public final class LeaderboardRank
	{
		public long mScore = 0;
		public long mRank = -1;
	}
}
