| Embedded ROM: sets up the VDP and shows a still screen, a white band across a blue backdrop.
| Rebuilt into rom.dat as the README says (binutils-m68k-linux-gnu).
        .text
        .org 0
        .long 0x00FFFE00, start
        .org 0x100
        .ascii "SEGA GENESIS    "
        .org 0x200
start:  move.w #0x2700, %sr
        lea 0xC00004, %a1
        lea 0xC00000, %a2
        lea regs(%pc), %a0
        moveq #9, %d0
setr:   move.w (%a0)+, (%a1)
        dbra %d0, setr
        move.l #0xC0000000, (%a1)      | CRAM 0: blue backdrop, colour 1 white
        move.w #0x0E00, (%a2)
        move.w #0x0EEE, (%a2)
        move.l #0x40200000, (%a1)      | VRAM 0x0020: tile 1, every pixel colour 1
        moveq #7, %d0
tile:   move.l #0x11111111, (%a2)
        dbra %d0, tile
        move.l #0x66000003, (%a1)      | plane A rows 12 to 15 (VRAM 0xE600): tile 1
        move.w #255, %d0
band:   move.w #1, (%a2)
        dbra %d0, band
loop:   bra.s loop

regs:   .word 0x8004, 0x8144, 0x8238, 0x8406, 0x8700, 0x8C81, 0x8F02, 0x9001
        .word 0x9100, 0x9200
