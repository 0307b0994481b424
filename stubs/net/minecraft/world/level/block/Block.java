// Stand-in for Minecraft's Block: a kind of block and the item it drops as.
package net.minecraft.world.level.block;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final Item item;
    private final BlockState defaultState = new BlockState(this);

    public Block(Item item) {
        this.item = item;
    }

    public Item asItem() {
        return item;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }
}
