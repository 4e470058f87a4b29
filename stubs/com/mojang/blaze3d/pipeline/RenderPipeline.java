// Stand-in for Mojang's RenderPipeline (stubs/): a named marker; drawing is done by GuiGraphicsExtractor.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {}
