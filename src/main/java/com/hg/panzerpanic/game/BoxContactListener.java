/*
 * Reacts to jbox2d contact points between bodies whose user data is a Projectile, Tank or
 * PowerupBox. add runs the same checks twice, once with each shape in the projectile or box role,
 * because a contact can list the pair in either order. A live projectile is marked dead on its
 * first contact; against an enemy tank during play it adds one point of damage, otherwise it only
 * plays the debris sound. A live box touched by a moving tank of the army whose turn it is gets
 * marked dead and hands that tank to the game mode as requestPowerup.
 */
package com.hg.panzerpanic.game;

import com.hg.panzerpanic.game.gamemodes.Gamemode;
import com.hg.panzerpanic.game.object.PowerupBox;
import com.hg.panzerpanic.game.object.Projectile;
import com.hg.panzerpanic.game.object.Tank;
import com.hg.panzerpanic.util.Sound;

import org.jbox2d.collision.shapes.Shape;
import org.jbox2d.dynamics.ContactListener;
import org.jbox2d.dynamics.contacts.ContactPoint;
import org.jbox2d.dynamics.contacts.ContactResult;

public class BoxContactListener implements ContactListener
{
	public BoxContactListener()
	{

	}

	public void add(final ContactPoint point)
	{
		// The cast assumes every bullet body carries a Projectile as user data.
		if (point.shape1.getBody().isBullet())
		{
			Projectile proj = (Projectile) point.shape1.getBody()
					.getUserData();

			// Clearing live means further contact points of the same projectile are skipped.
			if (proj.live)
			{
				// Disable checking for the rest of the frame
				proj.live = false;

				if (point.shape2.getBody().getUserData() instanceof Tank)
				{
					Tank otherTank = (Tank) point.shape2.getBody().getUserData();

					if (otherTank.army != proj.army)
					{
						// Outside play the hit counts like debris and deals no damage.
						if (GameThread.mGamemode.isIngame())
						{
							// Each hit adds exactly 1.0 damage.
							otherTank.damage += 1.0f;
							Sound.playSound(Sound.mProjectileHitTank);
						}
						else
						{
							// Nothing happens in ghost mode
							Sound.playSound(Sound.mProjectileHitDebris);
						}
					}
					else
					{
						// friendly fire doesn't hurt
						Sound.playSound(Sound.mProjectileHitDebris);
					}
				}
				else
				/* hit something else */
				{
					Sound.playSound(Sound.mProjectileHitDebris);
				}
			}
		}
		else if (point.shape1.getBody().getUserData() instanceof PowerupBox && point.shape2.getBody()
				.getUserData() instanceof Tank)
		{
			PowerupBox box = (PowerupBox) point.shape1.getBody().getUserData();

			if (box.live)
			{
				Tank tank = (Tank) point.shape2.getBody().getUserData();

				// lengthSquared above zero means any motion at all; a resting tank never collects
				// a box.
				if (
				// make sure nothing happens when its not your turn
				Gamemode.getGamemode().currentArmy == tank.army &&
						// tank must be moving
						tank.body.getLinearVelocity().lengthSquared() > 0.0f)
				{
					// The game mode applies the powerup; clearing live keeps a second contact from
					// requesting it again.
					Gamemode.getGamemode().requestPowerup = tank;
					box.live = false;
				}
			}
		}

		// A separate if rather than else, so a contact between two bullets handles both.
		if (point.shape2.getBody().isBullet())
		{
			Projectile proj = (Projectile) point.shape2.getBody()
					.getUserData();

			if (proj.live)
			{
				// Disable checking for the rest of the frame
				proj.live = false;

				if (point.shape1.getBody().getUserData() instanceof Tank)
				{
					Tank otherTank = (Tank) point.shape1.getBody().getUserData();

					if (otherTank.army != proj.army)
					{
						if (GameThread.mGamemode.isIngame())
						{
							otherTank.damage += 1.0f;
							Sound.playSound(Sound.mProjectileHitTank);
						}
						else
						{
							// Nothing happens in ghost mode
							Sound.playSound(Sound.mProjectileHitDebris);
						}
					}
					else
					{
						// friendly fire doesn't hurt
						Sound.playSound(Sound.mProjectileHitDebris);
					}
				}
				else
				/* hit something else */
				{
					Sound.playSound(Sound.mProjectileHitDebris);
				}
			}
		}
		else if (point.shape2.getBody().getUserData() instanceof PowerupBox
				&& point.shape1.getBody().getUserData() instanceof Tank)
		{
			PowerupBox box = (PowerupBox) point.shape2.getBody().getUserData();

			if (box.live)
			{
				Tank tank = (Tank) point.shape1.getBody().getUserData();

				// The same turn and movement checks as the mirrored case above.
				if (Gamemode.getGamemode().currentArmy == tank.army &&
						tank.body.getLinearVelocity().lengthSquared() > 0.0f)
				{
					Gamemode.getGamemode().requestPowerup = tank;
					box.live = false;
				}
			}
		}
	}

	@Override
	public void persist(ContactPoint point)
	{
	}

	@Override
	public void remove(ContactPoint point)
	{
	}

	/**
	 * Every ray test reports a hit.
	 */
	public boolean rayCollide(Object userData, Shape b2Shape)
	{
		return true;
	}

	@Override
	public void result(ContactResult point)
	{

	}

	/**
	 * Every shape pair is allowed to collide, since the method returns true in all cases.
	 */
	public boolean shouldCollide(Shape shape1, Shape shape2)
	{
		if (shape1.getBody().isBullet())
			shape1.getBody().setUserData(null); // bullets cannot come back to
												// life, ever
		if (shape2.getBody().isBullet())
			shape2.getBody().setUserData(null); // bullets cannot come back to
												// life, ever

		return true;
	}

}
