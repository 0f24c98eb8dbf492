// Stand-in for the UC/Ali game SDK's game parameters given at init.
package cn.uc.gamesdk.open;

public class GameParamInfo
{
	private int gameId;
	private UCOrientation orientation;

	public int getGameId()
	{
		return gameId;
	}

	public void setGameId(int gameId)
	{
		this.gameId = gameId;
	}

	public void setOrientation(UCOrientation orientation)
	{
		this.orientation = orientation;
	}

	@Override
	public String toString()
	{
		return "gameId=" + gameId + ", orientation=" + orientation;
	}
}
