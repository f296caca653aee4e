package unnamed;

import game.GameHost;
import game.GameMode;
import game.GameMode2;

public final class MouseEnemy extends SpriteAnimator
{
  public MouseEnemy(GameScreen canvas, String key, String url, int capacity, int initialCount)
  {
    super(canvas, key, url, 1, 2);
  }

  protected final void onFrame(GameScreen canvas, int entryIndex, int frameIndex, int animSpeed, boolean finished)
  {
    // The array is indexed with frameIndex, which stands for the entry here.
    if(animIndex[frameIndex] != 3)
    {
      if(animIndex[frameIndex] != 2 && animIndex[frameIndex] != 4)
      {
        if(playState[frameIndex] == 1)
        {
          // Speed scales by 70/9, e.g. speed 9 gives ±70.
          if(animIndex[frameIndex] == 0)
          {
            ((GameMode)((GameHost)canvas).screen).scrollOffset = animSpeed * -70 / 9;
          }
          else
          {
            ((GameMode)((GameHost)canvas).screen).scrollOffset = animSpeed * 70 / 9;
          }
        }
        else
        {
          // A speed of exactly ±70 is handed to pushSpeed when the entry is not playing.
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
      else if(playState[frameIndex] == 1)
      {
        // Moves one pixel per frame until 50 px past the right edge.
        xs[frameIndex] += 1;

        // Once off screen the ride is over.
        if(xs[frameIndex] > canvas.screenWidth + 50)
        {
          resetSprite(frameIndex);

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
      if(playState[frameIndex] == 1)
      {
        if(moveDir == -1)
        {
          ((GameMode2)((GameHost)canvas).screen).scrollOffset = animSpeed * -50 / 9;
        }
        else
        {
          ((GameMode2)((GameHost)canvas).screen).scrollOffset = animSpeed * 50 / 9;
        }
      }
      else
      {
        // '2' is the char code 50, matched against the +50 speed.
        if(((GameMode2)((GameHost)canvas).screen).scrollOffset == '2')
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

  protected final void onEvent(String str1, int n)
  {

  }

  private int moveDir = 0;
  /**
   * moveDir is one field shared by all entries.
   */
  protected final void onInput(GameScreen canvas, KeyState keys, int i)
  {
    // Input is ignored during animation 2 or while an animation plays.
    if(animIndex[i] != 2 && playState[i] == 0)
    {
      if(animIndex[i] == 3)
      {
        if(keys.left)
        {
          moveDir = -1;
          resetSprite(i);
          setAnimation(i, 3);
          canvas.playSound("squeak");
        }

        if(keys.right)
        {
          moveDir = 1;
          resetSprite(i);
          setAnimation(i, 3);
          canvas.playSound("squeak");
        }

        if(keys.fire)
        {
          resetSprite(i);
          setAnimation(i, 2);
        }
      }
      else
      {
        if(keys.up)
        {
          resetSprite(i);
          setAnimation(i, 1);
          canvas.playSound("squeak");
        }

        if(keys.down)
        {
          resetSprite(i);
          setAnimation(i, 0);
          canvas.playSound("squeak");
        }

        if(keys.fire)
        {
          resetSprite(i);
          setAnimation(i, 2);
          canvas.playSound("coin");
        }
      }
    }
  }

  protected final int collisionValue(GameScreen canvas, SpriteAnimator other, int i, int j)
  {
    return 0;
  }
}
