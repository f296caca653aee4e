/*
 * Drives a selector sprite that scrolls its host screen's selection. onInput turns up, down, left
 * and right into scroll animations, and turns fire into animation 2. While an animation plays,
 * onFrame converts its frame into the screen's scrollOffset; once play stops, it steps the
 * selection if the offset reached a full step. Animation 3 works with GameMode2 in 50-pixel steps,
 * with its sign taken from moveDir, while animations 0 and 1 use GameMode in 70-pixel steps.
 * Animations 2 and 4 instead slide the sprite right until it leaves the screen, then activate the
 * screen.
 */
package unnamed;

import game.GameHost;
import game.GameMode;
import game.GameMode2;

public final class MouseEnemy extends SpriteAnimator
{
  public MouseEnemy(GameScreen canvas, String key, String altResource, int mode, int extraLength)
  {
    // The mode and extraLength arguments are unused; the superclass gets the fixed values 1 and 2.
    super(canvas, key, altResource, 1, 2);
  }

  protected final void onFrame(GameScreen canvas, int tick, int index, int frame, boolean stepped)
  {
    if(animIndex[index] != 3)
    {
      // Only the scroll animations reach this branch; animations 2 and 4 take the sliding path
      // below.
      if(animIndex[index] != 2 && animIndex[index] != 4)
      {
        if(playState[index] == 1)
        {
          // The frame counter scales by 70/9, e.g. frame 9 gives ±70.
          if(animIndex[index] == 0)
          {
            ((GameMode)((GameHost)canvas).screen).scrollOffset = frame * -70 / 9;
          }
          else
          {
            ((GameMode)((GameHost)canvas).screen).scrollOffset = frame * 70 / 9;
          }
        }
        else
        {
          // An offset of exactly ±70 moves the selection by one when the entry is not playing.
          if(((GameMode)((GameHost)canvas).screen).scrollOffset == 70)
          {
            ((GameMode)((GameHost)canvas).screen).moveSelection(1);
          }

          if(((GameMode)((GameHost)canvas).screen).scrollOffset == -70)
          {
            ((GameMode)((GameHost)canvas).screen).moveSelection(-1);
          }
        }
      }
      else if(playState[index] == 1)
      {
        // The sprite moves one pixel per call; e.g. with a screen width of 240 it resets once x
        // reaches 291.
        xs[index] += 1;

        // Once off screen the ride is over.
        if(xs[index] > canvas.screenWidth + 50)
        {
          resetSprite(index);

          // The runtime type of the screen picks the activate call, and any screen that is not a
          // GameMode is cast to GameMode2.
          if(((GameHost)canvas).screen instanceof GameMode)
          {
            ((GameMode)((GameHost)canvas).screen).activate();
          }
          else
          {
            ((GameMode2)((GameHost)canvas).screen).activate();
          }
        }
      }
    }
    else
    {
      if(playState[index] == 1)
      {
        // moveDir comes from the last left or right press, and a value of 0 falls into the
        // positive branch.
        if(moveDir == -1)
        {
          ((GameMode2)((GameHost)canvas).screen).scrollOffset = frame * -50 / 9;
        }
        else
        {
          ((GameMode2)((GameHost)canvas).screen).scrollOffset = frame * 50 / 9;
        }
      }
      else
      {
        // The offset must equal exactly ±50; frame*50/9 gives 50 only at frame 9 (frame 8 gives
        // 44).
        if(((GameMode2)((GameHost)canvas).screen).scrollOffset == 50)
        {
          ((GameMode2)((GameHost)canvas).screen).moveSelection(1);
        }

        if(((GameMode2)((GameHost)canvas).screen).scrollOffset == -50)
        {
          ((GameMode2)((GameHost)canvas).screen).moveSelection(-1);
        }
      }
    }
  }

  protected final void onEvent(String event, int index)
  {

  }

  /**
   * Kept across calls so onFrame knows which way animation 3 is scrolling.
   */
  private int moveDir = 0;
  protected final void onInput(GameScreen canvas, KeyState keys, int index)
  {
    // Input is ignored while animation 2 is showing or while any animation is still playing.
    if(animIndex[index] != 2 && playState[index] == 0)
    {
      if(animIndex[index] == 3)
      {
        if(keys.left)
        {
          moveDir = -1;
          resetSprite(index);
          setAnimation(index, 3);
          canvas.playSound("squeak");
        }

        // If left and right are both held, both blocks run and right wins because it comes last;
        // fire likewise replaces either with animation 2.
        if(keys.right)
        {
          moveDir = 1;
          resetSprite(index);
          setAnimation(index, 3);
          canvas.playSound("squeak");
        }

        if(keys.fire)
        {
          resetSprite(index);
          setAnimation(index, 2);
        }
      }
      else
      {
        // Up plays animation 1, which onFrame maps to a positive offset, and down plays animation
        // 0, which gives a negative one.
        if(keys.up)
        {
          resetSprite(index);
          setAnimation(index, 1);
          canvas.playSound("squeak");
        }

        if(keys.down)
        {
          resetSprite(index);
          setAnimation(index, 0);
          canvas.playSound("squeak");
        }

        if(keys.fire)
        {
          resetSprite(index);
          setAnimation(index, 2);
          canvas.playSound("coin");
        }
      }
    }
  }

  protected final int collisionValue(GameScreen canvas, SpriteAnimator other, int tick, int index)
  {
    return 0;
  }
}
