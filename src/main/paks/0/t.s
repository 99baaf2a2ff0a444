;seen=0
:seen=1
C林中妖气弥漫 小心前行,false
<
